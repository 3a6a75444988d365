/*
 * A Scroller that stretches only scrolls requested with a 200 ms duration by a configurable
 * factor. Every other duration passes through unchanged.
 */
package com.taltaza.io.views.widgets

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration @JvmOverloads constructor(
        context: Context, interpolator: Interpolator? = null
) : Scroller(context, interpolator) {

    private var mScrollFactor = 1.toDouble()

    fun setScrollDurationFactor(scrollFactor: Double) {
        mScrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        if (duration == 200) {
            // For example, a factor of 2.5 turns 200 into 500 ms. The product is truncated by
            // toInt.
            super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
        } else {
            super.startScroll(startX, startY, dx, dy, duration)
        }
    }

}
