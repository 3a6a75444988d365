// Stand-in for the Swipe library's Swipe (com.github.pwittchen.swipe.library, not served here):
// turns the touch events passed to dispatchTouchEvent into swipe callbacks. The larger of the two
// moves decides the direction; distances are in pixels.
package com.github.pwittchen.swipe.library

import android.view.MotionEvent
import kotlin.math.abs

class Swipe(private val swipingThreshold: Int = 20, private val swipedThreshold: Int = 100) {

    private var listener: SwipeListener? = null
    private var downX = 0f
    private var downY = 0f

    fun setListener(listener: SwipeListener) {
        this.listener = listener
    }

    fun dispatchTouchEvent(event: MotionEvent) {
        val listener = listener ?: return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (abs(dx) >= abs(dy)) {
                    if (dx > swipingThreshold) listener.onSwipingRight(event)
                    else if (dx < -swipingThreshold) listener.onSwipingLeft(event)
                } else {
                    if (dy > swipingThreshold) listener.onSwipingDown(event)
                    else if (dy < -swipingThreshold) listener.onSwipingUp(event)
                }
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (abs(dx) >= abs(dy)) {
                    if (dx > swipedThreshold) listener.onSwipedRight(event)
                    else if (dx < -swipedThreshold) listener.onSwipedLeft(event)
                } else {
                    if (dy > swipedThreshold) listener.onSwipedDown(event)
                    else if (dy < -swipedThreshold) listener.onSwipedUp(event)
                }
            }
        }
    }
}
