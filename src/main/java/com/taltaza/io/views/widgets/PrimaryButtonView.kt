package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor

/**
 * Button that uses the primary color of the course theme as the background color.
 */
class PrimaryButtonView : AppCompatButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The theme is read on every draw, so a new course theme applies on the next redraw. With no
     * theme, the layout colors stay.
     */
    override fun onDraw(canvas: Canvas?) {
        val theme = getCourseTheme(context)

        theme?.let {
            background?.current?.setColorFilter(it.getPrimaryColor(context, R.color.primary), PorterDuff.Mode.SRC_IN)
            setTextColor(it.getPrimaryContrastColor(context, R.color.primary))
        }

        super.onDraw(canvas)
    }
}
