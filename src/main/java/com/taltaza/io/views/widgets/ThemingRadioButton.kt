/*
 * A RadioButton that applies the course theme's answer font again on each draw. When the theme has
 * answer font styling and a font cache exists, the cached typeface is set before the base class
 * draws.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.RadioButton
import com.taltaza.io.getCourseTheme
import com.taltaza.io.graph

class ThemingRadioButton : RadioButton {
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    override fun onDraw(canvas: Canvas?) {
        // Apply the course theme's answer font where available.
        this.context.getCourseTheme()?.answerFontStyling?.let { this.context.graph.fontCache?.getTypeface( it ) { this.typeface = it }  }
        // Called after the lookup, so a typeface returned synchronously already applies to this
        // frame.
        super.onDraw(canvas)
    }
}
