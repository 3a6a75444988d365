package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be turned off, either fully or only towards the next page (a drag
 * to the left). Programmatic page changes and fake drags are not affected.
 */
class MyCustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    private var swipeAllowed: Boolean = true
    private var leftSwipeAllowed: Boolean = true
    private var initialXValue: Float = 0f

    fun setSwipeAllowed(allowed: Boolean) {
        swipeAllowed = allowed
    }

    fun setLeftSwipeAllowed(allowed: Boolean) {
        leftSwipeAllowed = allowed
    }

    /**
     * Records the X position on ACTION_DOWN. On ACTION_MOVE a drag to the left (towards the next
     * page) is refused while left swipes are not allowed.
     */
    private fun isSwipeAllowed(event: MotionEvent): Boolean {
        if (!swipeAllowed) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> initialXValue = event.x
            MotionEvent.ACTION_MOVE -> if (event.x - initialXValue < 0 && !leftSwipeAllowed) return false
        }
        return true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeAllowed(event)) super.onInterceptTouchEvent(event) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeAllowed(event)) super.onTouchEvent(event) else false
    }
}
