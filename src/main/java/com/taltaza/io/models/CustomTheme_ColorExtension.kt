/*
 * These extensions turn the theme's color strings into color ints through the util parsers. Each
 * takes a defaultColor fallback. Each theme role offers either the plain parsed color or a
 * contrast text color derived from it by parseContrastTextColor, or by the on-white variant for
 * contrastText.
 */
package com.taltaza.io.models

import android.content.Context
import android.graphics.Color
import com.taltaza.io.R
import com.taltaza.io.util.parseColor
import com.taltaza.io.util.parseContrastTextColor
import com.taltaza.io.util.parseContrastTextColorOnWhite

fun CustomTheme.getPrimaryColor(context: Context, defaultColor: Int): Int {
    return this.primary.parseColor(context, defaultColor)
}

/**
 * The check runs on the resolved int, so a white defaultColor also triggers the fallback. In that
 * case the contrast string is parsed with the R.color.contrast resource id as its default, rather
 * than the caller's defaultColor.
 */
fun CustomTheme.getPrimaryColorUnlessItsWhite(context: Context, defaultColor: Int): Int {

    val color_int = this.primary.parseColor(context, defaultColor)
    return if (color_int == Color.WHITE) {
        return this.contrast.parseColor(context, R.color.contrast)
    } else {
        return color_int
    }
}

fun CustomTheme.getPrimaryContrastColor(context: Context, defaultColor: Int): Int {
    return this.primary.parseContrastTextColor(context, defaultColor)
}

fun CustomTheme.getSecondaryColor(context: Context, defaultColor: Int): Int {
    return this.secondary.parseColor(context, defaultColor)
}

fun CustomTheme.getSecondaryContrastColor(context: Context, defaultColor: Int): Int {
    return this.secondary.parseContrastTextColor(context, defaultColor)
}

fun CustomTheme.getContrastColor(context: Context, defaultColor: Int): Int {
    return this.contrast.parseColor(context, defaultColor)
}

fun CustomTheme.getContrastContrastColor(context: Context, defaultColor: Int): Int {
    return this.contrast.parseContrastTextColor(context, defaultColor)
}

/**
 * This differs from getPureContrastTextColor only in parsing through parseContrastTextColorOnWhite
 * instead of parseColor.
 */
fun CustomTheme.getContrastTextColor(context: Context, defaultColor: Int): Int {
    return this.contrastText.parseContrastTextColorOnWhite(context, defaultColor)
}

fun CustomTheme.getPureContrastTextColor(context: Context, defaultColor: Int): Int {
    return this.contrastText.parseColor(context, defaultColor)
}

fun CustomTheme.getContrastTextContrastColor(context: Context, defaultColor: Int): Int {
    return this.contrastText.parseContrastTextColor(context, defaultColor)
}
