/*
 * Same theming as ThemingTextView, but built on AppCompatTextView and reading the same
 * ThemingTextView styleable attributes. Each draw picks a font styling from the course theme by
 * variant, may recolor the text, and requests the typeface from the font cache.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.graph
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.parseColor

class ThemingTextViewLight : AppCompatTextView {
    private var useThemeColor: Boolean = false;
    private var usePrimaryContrastColor: Boolean = false;
    private var fontVariant: Int = 1;

    /**
     * Without an AttributeSet the fields keep their defaults: title styling and no color override.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttrs(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    {
        parseAttrs(attrs)
    }

    private fun parseAttrs(attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ThemingTextView,
            0, 0
        )

        // The TypedArray is recycled in finally, so it is released even when a read fails.
        try {
            useThemeColor = a.getBoolean(R.styleable.ThemingTextView_useThemeColor, false)
            usePrimaryContrastColor = a.getBoolean(R.styleable.ThemingTextView_usePrimaryContrastColor,
                false
            )
            fontVariant = a.getInt(R.styleable.ThemingTextView_fontVariant, 1)
        } finally {
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // For example, fontVariant 3 yields the answer styling, while 1 or an unknown value such
        // as 7 yields the title styling.
        val fontStyling = when (fontVariant) {
            2 -> context.getCourseTheme()?.descriptionFontStyling;
            3 -> context.getCourseTheme()?.answerFontStyling;
            else -> context.getCourseTheme()?.titleFontStyling;
        }
        fontStyling?.let {
            // useThemeColor parses the styling's own color. Only when it is false does
            // usePrimaryContrastColor ask the theme for a contrast color, passing R.color.primary.
            if (useThemeColor) setTextColor(parseColor(it.color, context))
            else if (usePrimaryContrastColor) {
                val courseTheme = context.getCourseTheme()
                courseTheme?.getPrimaryContrastColor(
                    this.context,
                    R.color.primary,
                )?.let { setTextColor(it) }
            }
            this.context.graph.fontCache?.getTypeface( it ) { this.typeface = it }
        }
        super.onDraw(canvas)
    }

}
