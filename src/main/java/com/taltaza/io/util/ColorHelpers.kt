/*
 * Colour parsing and contrast helpers built on android.graphics.Color. Hex strings go through
 * Color.parseColor, and null or empty input falls back to a colour resource or to a default hex
 * string. The contrast helpers choose black70 or an alternative colour from the weighted
 * brightness of the input. The receiver forms at the end only forward to the plain functions.
 */
package com.taltaza.io.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.taltaza.io.R

fun adjustAlpha(color: Int, newAlpha: Int): Int {
    return Color.argb(
        newAlpha,
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
}

/**
 * defaultColor is a colour resource id resolved through ContextCompat, not a colour value.
 */
fun parseColor(hexCode: String?, context: Context, defaultColor: Int = R.color.black70): Int {
    return if (hexCode != null && hexCode != "") {
        Color.parseColor(hexCode)
    } else {
        ContextCompat.getColor(context, defaultColor)
    }
}

/**
 * A malformed string, whether hexCode or default, makes Color.parseColor throw
 * IllegalArgumentException.
 */
fun parseColor(hexCode: String?, default: String = "#000000"): Int {
    var color = 0

    if (hexCode != null && hexCode != "") {
        color = Color.parseColor(hexCode)
    } else {
        color = Color.parseColor(default)
    }

    return color
}


fun parseContrastTextColor(color: Int?, context: Context): Int {
    var textColor = ContextCompat.getColor(context, R.color.black70)

    if (color != null && color != Color.WHITE) {
        // The weights 0.299/0.587/0.114 measure perceived brightness. Pure red gives 1 - 76.2/255
        // ≈ 0.70, which picks white text, while yellow gives ≈ 0.11 and keeps black70. White and
        // null skip this check and return black70.
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            textColor = ContextCompat.getColor(context, R.color.black70)
        } else {
            textColor = Color.WHITE
        }
    }

    return textColor
}

fun parseContrastTextColor(color: String?, context: Context, defaultColor: Int = R.color.black70): Int {
    return parseContrastTextColor(parseColor(color, context, defaultColor), context)
}

fun parseContrastTextColorOnWhite(color: Int?, context: Context): Int {
    var textColor = ContextCompat.getColor(context, R.color.black70)

    if (color != null && color != Color.WHITE) {
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            textColor = ContextCompat.getColor(context, R.color.black70)
        } else {
            // For text on white, a dark enough colour is used as the text colour itself instead of
            // white; light colours fall back to black70.
            textColor = color
        }
    }

    return textColor
}

fun parseContrastTextColorOnWhite(color: String?, context: Context, defaultColor: Int = R.color.black70): Int {
    return parseContrastTextColorOnWhite(parseColor(color, context, defaultColor), context)
}

/**
 * Receiver forms of the helpers above, for calls written on the colour itself.
 */
@JvmName("adjustAlphaReceiver")
fun Int.adjustAlpha(newAlpha: Int): Int = adjustAlpha(this, newAlpha)

@JvmName("parseColorReceiver")
fun String?.parseColor(context: Context, defaultColor: Int = R.color.black70): Int = parseColor(this, context, defaultColor)

@JvmName("parseContrastTextColorReceiver")
fun String?.parseContrastTextColor(context: Context, defaultColor: Int = R.color.black70): Int =
    parseContrastTextColor(this, context, defaultColor)

@JvmName("parseContrastTextColorOnWhiteReceiver")
fun String?.parseContrastTextColorOnWhite(context: Context, defaultColor: Int = R.color.black70): Int =
    parseContrastTextColorOnWhite(this, context, defaultColor)
