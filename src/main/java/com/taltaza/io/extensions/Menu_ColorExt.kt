package com.taltaza.io.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Menu
import com.taltaza.io.R
import com.taltaza.io.models.Course
import com.taltaza.io.models.getPrimaryContrastColor

/**
 * Tints every menu icon with the contrast colour of the course's primary colour, the colour the
 * toolbar is drawn in; without a course theme the icons turn white.
 */
fun Menu.setMenuIconsColors(course: Course?, context: Context) {
    val color = course?.theme?.getPrimaryContrastColor(context, R.color.primary) ?: Color.WHITE
    for (index in 0 until size()) {
        getItem(index).icon?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

@JvmName("setMenuIconsColorsOf")
fun setMenuIconsColors(menu: Menu, course: Course?, context: Context) {
    menu.setMenuIconsColors(course, context)
}
