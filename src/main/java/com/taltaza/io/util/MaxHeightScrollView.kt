/*
 * Caps the height the ScrollView measures at maxHeight. The cap can be set from the
 * scrollMaxHeight layout attribute or in code. Below the cap the view wraps its content; above it
 * the content scrolls.
 */
package com.taltaza.io.util

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.taltaza.io.R
import com.taltaza.io.extensions.dpiTopx

/**
 * ScrollView that grows with its content up to scrollMaxHeight (200dp unless the layout sets
 * it), then scrolls.
 */
class MaxHeightScrollView : ScrollView {

    /**
     * In pixels; setting it asks for a new layout so the cap takes effect.
     */
    var maxHeight: Int = DEFAULT_MAX_HEIGHT_DP.dpiTopx
        set(value) {
            field = value
            requestLayout()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttrs(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        parseAttrs(attrs)
    }

    private fun parseAttrs(attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)
        try {
            // The attribute is read in pixels and falls back to the 200dp default.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_scrollMaxHeight, maxHeight)
        } finally {
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        // An EXACTLY 500px spec with a 300px cap gives 300. An UNSPECIFIED spec, as inside another
        // scroll view, uses the cap alone.
        val limit = if (mode == MeasureSpec.UNSPECIFIED) maxHeight else minOf(size, maxHeight)
        // AT_MOST lets content shorter than the limit measure shorter, so even an exact parent
        // height becomes wrap-up-to-limit.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST))
    }

    companion object {
        private const val DEFAULT_MAX_HEIGHT_DP = 200
    }
}
