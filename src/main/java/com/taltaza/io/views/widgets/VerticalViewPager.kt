/*
 * A ViewPager that pages vertically. It feeds the base class touch events with x and y swapped,
 * and its page transformer cancels the sideways slide and moves pages along y instead. At
 * construction it uses reflection to swap ViewPager's private scroller for a
 * ScrollerCustomDuration, so scroll speed can be scaled. isSwipeAllowed can block all paging, and
 * while it is false an upward drag shows a toast until canShowToast is set back to true.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R

class VerticalViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    /**
     * Null if the reflective swap failed, which makes setScrollDurationFactor do nothing.
     */
    private var mScroller: ScrollerCustomDuration? = null

    private var initialYValue: Float = 0f
    var isSwipeAllowed: Boolean = true
    var isLeftSwipeAllowed: Boolean = true
    var canShowToast = true

    init {
        setPageTransformer(false, VerticalPageTransformer())
        // Must come before setScrollDurationFactor, which only reaches the scroller once it
        // exists.
        postInitViewPager()
        setScrollDurationFactor(5.0)
    }

    /**
     * Records the Y position on ACTION_DOWN. On ACTION_MOVE with swiping disabled, a drag more
     * than 30 px upward shows the toast. For example, down at 500 and a move to 460 give a delta
     * of -40, which passes -30, so the toast appears and canShowToast turns false.
     */
    private fun isSwipeUpNotAllowedShowToast(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialYValue = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                val finalYValue = event.y

                if (finalYValue - initialYValue > 0)
                    return true
                else if (finalYValue - initialYValue < 0 && isSwipeAllowed)
                    return true
                else if (finalYValue - initialYValue < -30 && canShowToast) {
                    Toast.makeText(context, context?.getString(R.string.question_swipe_message), Toast.LENGTH_SHORT).show()
                    canShowToast = false
                }
                return false
            }
        }
        return true
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        if (mScroller != null) mScroller!!.setScrollDurationFactor(scrollFactor)
    }

    private fun postInitViewPager() {
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            mScroller = ScrollerCustomDuration(context,
                    interpolator.get(null) as Interpolator)
            scroller.set(this, mScroller)
        } catch (e: Exception) {
        }

    }

    /**
     * Mutates and returns the same event, scaling each axis by the view's aspect ratio. In a
     * 1080x1920 view, (108, 1536) becomes (864, 192), and swapping twice restores the original
     * point.
     */
    private fun swapTouchEvent(event: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        val swappedX = event.y / height * width
        val swappedY = event.x / width * height
        event.setLocation(swappedX, swappedY)
        return event
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        isSwipeUpNotAllowedShowToast(event)
        return if (isSwipeAllowed) {
            val intercepted = super.onInterceptTouchEvent(swapTouchEvent(event))
            // Swaps back so the event's original coordinates are restored for the rest of
            // dispatch.
            swapTouchEvent(event)
            intercepted
        } else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isSwipeAllowed) {
            super.onTouchEvent(swapTouchEvent(ev))
        } else false
    }

    private class VerticalPageTransformer : ViewPager.PageTransformer {

        override fun transformPage(view: View, position: Float) {

            view.alpha = when {
                position in 0.0..1.0 ->          //[0,1]
                    1 - position
                position > -1 && position < 0 -> //(-1,0)
                    1 + position
                else ->                          // This page is off-screen.
                    0f
            }

            view.translationX = view.width * -position

            val yPosition = position * view.height
            view.translationY = yPosition
        }
    }
}
