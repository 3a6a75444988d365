/*
 * A CheckBox that, on every draw, looks up the course theme's answer font styling. If the theme
 * has one and a font cache exists, it applies the cached typeface before the normal drawing runs.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.CheckBox
import com.taltaza.io.getCourseTheme
import com.taltaza.io.graph

class ThemingCheckBox : CheckBox {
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
        this.context.getCourseTheme()?.answerFontStyling?.let { this.context.graph.fontCache?.getTypeface( it ) { this.typeface = it } }
        // Runs after the typeface request, so a typeface the cache hands back at once is already
        // used in this pass.
        super.onDraw(canvas)
    }
}
