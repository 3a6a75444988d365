// Stand-in for the Swipe library's SwipeListener (com.github.pwittchen.swipe.library, not served
// here): "swiping" while the finger moves, "swiped" when it lifts after a long enough move.
package com.github.pwittchen.swipe.library

import android.view.MotionEvent

interface SwipeListener {
    fun onSwipingLeft(event: MotionEvent)

    fun onSwipedLeft(event: MotionEvent)

    fun onSwipingRight(event: MotionEvent)

    fun onSwipedRight(event: MotionEvent)

    fun onSwipingUp(event: MotionEvent)

    fun onSwipedUp(event: MotionEvent)

    fun onSwipingDown(event: MotionEvent)

    fun onSwipedDown(event: MotionEvent)
}
