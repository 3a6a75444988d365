// Stand-in for DiscreteScrollView's Pivot (com.yarolegovich.discretescrollview.transform, not
// served here): the point of an item that scaling keeps in place.
package com.yarolegovich.discretescrollview.transform

import android.view.View

class Pivot {
    enum class X {
        LEFT, CENTER, RIGHT;

        internal fun setOn(view: View) {
            view.pivotX = when (this) {
                LEFT -> 0f
                CENTER -> view.width / 2f
                RIGHT -> view.width.toFloat()
            }
        }
    }

    enum class Y {
        TOP, CENTER, BOTTOM;

        internal fun setOn(view: View) {
            view.pivotY = when (this) {
                TOP -> 0f
                CENTER -> view.height / 2f
                BOTTOM -> view.height.toFloat()
            }
        }
    }
}
