package com.taltaza.io.views.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getPrimaryContrastColor

/**
 * A custom image view that can tint its image with the primary contrast color.
 */
class TextColorIcons : AppCompatImageView {

    /**
     * This is only set from XML. Views built with the one-argument constructor keep false and are
     * never tinted.
     */
    private var usePrimaryContrastColor: Boolean = false

    /**
     * Instantiates a new TextColorIcons.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context)

    /**
     * Instantiates a new TextColorIcons.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttrs(attrs)
    }

    /**
     * Instantiates a new TextColorIcons.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        parseAttrs(attrs)
    }

    private fun parseAttrs(attrs: AttributeSet?) {
        val attrStyles = context.theme
            .obtainStyledAttributes(attrs, R.styleable.TextColorIcons, 0, 0)
        try {
            // Styleable index 0: whether to use the primary contrast color.
            usePrimaryContrastColor =
                attrStyles.getBoolean(0, false)
        } finally {
            // It is recycled in finally so the pooled TypedArray is returned even if reading the
            // flag throws.
            attrStyles.recycle()
        }
    }

    /** {@inheritDoc} */
    override fun onDraw(canvas: Canvas?) {
        // When enabled, tint the drawable with the primary contrast color.
        val theme = this.context.getCourseTheme()
        // Tinting needs both a course theme and the flag. Otherwise the drawable keeps its own
        // colors or any filter already set. SRC_IN recolors the icon while keeping its alpha
        // shape.
        if (theme != null && usePrimaryContrastColor) {
            this.drawable?.setColorFilter(
                theme.getPrimaryContrastColor(context, R.color.primary),
                PorterDuff.Mode.SRC_IN
            )
        }
        super.onDraw(canvas)
    }
}
