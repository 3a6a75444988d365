package com.taltaza.io.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * A webview that allows for disabling of scroll events
 */
class TouchyWebView : WebView {
    /**
     * @param isScrollingEnabled Flag to know if we can scroll in the [TouchyWebView]
     */
    private var isScrollingEnabled: Boolean = true
    /**
     * @param isTouchEnabled Flag to know if the parent should be kept from intercepting touches in the [TouchyWebView]
     */
    private val isTouchEnabled: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun setScrollingEnabled(enabled: Boolean) {
        isScrollingEnabled = enabled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The parent is kept from intercepting touches only when the content is taller than the
        // view and the view has focus, so the page scrolls itself.
        if (computeVerticalScrollRange() > this.measuredHeight) {
            if (isFocused) {
                requestDisallowInterceptTouchEvent(isTouchEnabled)
            }
        }
        return if (!isScrollingEnabled) {
            // With scrolling off, move events are consumed without scrolling, and every other
            // action reports unhandled.
            event.action == MotionEvent.ACTION_MOVE
        } else {
            super.onTouchEvent(event)
        }
    }
}
