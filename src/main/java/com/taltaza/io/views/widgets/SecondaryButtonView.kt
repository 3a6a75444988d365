/*
 * A button that restyles its background and text from the course theme right before each draw. The
 * current GradientDrawable is filled with the theme's primary color and given a 2-pixel black20
 * stroke, and the text takes the primary contrast color. With no theme, the layout's own styling
 * is drawn.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor

class SecondaryButtonView : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas?) {
        val theme = getCourseTheme(context)
        theme?.let {
            // The background's current drawable must be a GradientDrawable, such as a shape or the
            // active state of a selector; otherwise this cast throws while drawing.
            val gradientDrawable = background.current as GradientDrawable
            val color = it.getPrimaryColor(context, R.color.primary)
            gradientDrawable.setColor(color)

            val value: Int = ContextCompat.getColor(this@SecondaryButtonView.getContext(), R.color.black20)
            gradientDrawable.setStroke(2, value)

            val textColor = it.getPrimaryContrastColor(context, R.color.primary)
            setTextColor(textColor)
        }
        super.onDraw(canvas)
    }

}
