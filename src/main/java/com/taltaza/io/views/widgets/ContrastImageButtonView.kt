/*
 * Image button that, on each draw, tints its background with the course theme's contrast colour
 * and its icon with the contrast-contrast colour, then draws as normal. Without a theme it keeps
 * its styled look.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.graphics.drawable.DrawableCompat
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastContrastColor

/**
 * Image button that uses the contrast color of the course theme as the background color.
 */
class ContrastImageButtonView : AppCompatImageButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas?) {

        val context = context
        // The theme is fetched on every draw, so a theme change shows on the next redraw.
        val theme = getCourseTheme(context)

        theme?.let {
            // mutate keeps the tint off drawable state that other views share. SRC_IN keeps each
            // drawable's alpha shape and replaces only its colour.
            val backgroundDrawable = DrawableCompat.wrap(background.mutate())
            DrawableCompat.setTintMode(backgroundDrawable, PorterDuff.Mode.SRC_IN)
            DrawableCompat.setTint(backgroundDrawable, theme.getContrastColor(context, R.color.contrast))

            val wrappedDrawable: Drawable = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN)
            DrawableCompat.setTint(wrappedDrawable, theme.getContrastContrastColor(context, R.color.contrast))
        }
        super.onDraw(canvas)
    }
}
