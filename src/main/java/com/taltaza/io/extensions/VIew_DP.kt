package com.taltaza.io.extensions

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

/**
 * extension property to convert pixel to dp
 */
val Float.pxTodp: Float
    get() = this / Resources.getSystem().displayMetrics.density

/**
 * extension property to convert dp to pixel
 */
val Float.dpiTopx: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * extension property to convert pixel to dp
 */
val Int.pxTodp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * extension property to convert dp to pixel
 */
val Int.dpiTopx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun View.onClick(listener: (view: View) -> Unit) = setOnClickListener { listener(it) }

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
        setMargins(left ?: leftMargin, top ?: topMargin, right ?: rightMargin, bottom ?: bottomMargin)
        // Reassigning requests a new layout so the margins apply. Null arguments keep current
        // margins, and views without MarginLayoutParams are untouched.
        layoutParams = this
    }
}
