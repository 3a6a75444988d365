/*
 * Draws an image button whose background and icon colors come from the course theme, applied on
 * every draw. When getCourseTheme returns a theme, onDraw tints the background with the theme's
 * primary color. It also gives the icon the primary contrast color as an SRC_IN tint, all before
 * the superclass paints. With no theme, nothing is tinted and the layout's own colors show.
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
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor

class PrimaryImageButtonView : AppCompatImageButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    )

    override fun onDraw(canvas: Canvas?) {
        val theme = getCourseTheme(context)

        theme?.let {
            // Set button color
            val drawable = background as Drawable
            drawable.setTint(it.getPrimaryColor(context, R.color.primary))

            // Set icon color
            var iconDrawable: Drawable = getDrawable()
            // mutate gives the icon its own drawable state, so the tint set below does not spread
            // to other views that load the same drawable resource.
            iconDrawable = iconDrawable.mutate()
            val wrappeddrawable: Drawable = DrawableCompat.wrap(iconDrawable)
            DrawableCompat.setTint(
                    wrappeddrawable,
                    it.getPrimaryContrastColor(context, R.color.primary)
            )
            DrawableCompat.setTintMode(wrappeddrawable, PorterDuff.Mode.SRC_IN)
        }
        super.onDraw(canvas)
    }
}
