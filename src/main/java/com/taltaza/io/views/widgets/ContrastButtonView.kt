/*
 * Button that recolours itself from the current course theme on each draw. The background's
 * current drawable gets a colour filter from getContrastColor, and the text gets
 * getContrastContrastColor; both are given R.color.contrast. With no theme it draws with its
 * styled colours.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastContrastColor

/**
 * Button that uses the contrast color of the course theme as the background color.
 */
class ContrastButtonView : AppCompatButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas?) {

        val context = context
        val theme = getCourseTheme(context)

        theme?.let {
            // SRC mode makes the filter colour take the place of the drawable's own colours.
            background.current.setColorFilter(theme.getContrastColor(context, R.color.contrast), PorterDuff.Mode.SRC)
            setTextColor(theme.getContrastContrastColor(context, R.color.contrast))
        }

        super.onDraw(canvas)
    }
}
