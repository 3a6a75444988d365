/*
 * A text view that styles itself from the current course theme each time it draws. The
 * constructors read XML attributes once; they pick one of the theme's three font stylings and say
 * whether to override the text color. onDraw then resolves that styling, sets the color and asks
 * the font cache for the typeface before drawing.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.taltaza.io.R
import com.taltaza.io.extensions.ExpandableTextView
import com.taltaza.io.getCourseTheme
import com.taltaza.io.graph
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.parseColor

class ThemingTextView : ExpandableTextView {

    private var useThemeColor: Boolean = false;
    private var usePrimaryContrastColor: Boolean = false;
    private var fontVariant: Int = 1;

    /**
     * No attributes are parsed here, so the defaults stand: title styling and no change of color.
     */
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        parseAttrs(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        parseAttrs(attrs)
    }

    private fun parseAttrs(attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ThemingTextView,
            0, 0
        )

        // Recycling in finally releases the TypedArray even if a read throws.
        try {
            useThemeColor = a.getBoolean(R.styleable.ThemingTextView_useThemeColor, false)
            usePrimaryContrastColor = a.getBoolean(R.styleable.ThemingTextView_usePrimaryContrastColor, false)
            fontVariant = a.getInt(R.styleable.ThemingTextView_fontVariant, 1)
        } finally {
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // Variant 2 selects the description styling and 3 the answer styling. 1, the default, and
        // any other value fall back to the title styling.
        val fontStyling = when (fontVariant) {
            2 -> context.getCourseTheme()?.descriptionFontStyling;
            3 -> context.getCourseTheme()?.answerFontStyling;
            else -> context.getCourseTheme()?.titleFontStyling;
        }
        fontStyling?.let {
            // The theme color wins over the contrast color. With neither flag set the color is
            // left alone, and with no styling nothing is changed at all.
            if (useThemeColor) setTextColor(parseColor(it.color, context))
            else if (usePrimaryContrastColor) {
                val courseTheme = context.getCourseTheme()
                courseTheme?.getPrimaryContrastColor(
                    this.context,
                    R.color.primary,
                )?.let { setTextColor(it) }
            }
            this.context?.graph?.fontCache?.getTypeface( it ) { this.typeface = it }
        }
        super.onDraw(canvas)
    }
}
