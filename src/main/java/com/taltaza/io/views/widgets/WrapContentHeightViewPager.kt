/*
 * A ViewPager whose height wraps its tallest child. Its touch handlers catch
 * IllegalArgumentException from the base class, log it and report the event as not handled.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class WrapContentHeightViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false means a failing event is treated as not intercepted instead of crashing
     * dispatch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e:IllegalArgumentException){
            e.printStackTrace()
            return false
        }

    }

    /**
     * Each child is measured with unspecified height, and the largest result becomes an exact
     * height spec. Children of 200 and 350 px give 350, and no children give 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxChildHeight = 0

        (0 until childCount).map { getChildAt(it) }.forEach { child ->
            //measure the virtual child with unspecified height
            child.measure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            val h: Int = child.measuredHeight
            if (h > maxChildHeight) maxChildHeight = h
        }

        // update the height on the fly
        val largestChildHeight =
            View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, largestChildHeight)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        try {
            return super.onTouchEvent(ev)
        } catch (e:IllegalArgumentException){
            e.printStackTrace()
            return false
        }
    }
}
