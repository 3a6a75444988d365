package com.taltaza.io.views.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout that reports its height changes, e.g. when the keyboard shrinks the window.
 * The listener gets the old and the new height in pixels.
 */
class MeasurableConstraintLayout : ConstraintLayout {

    private var onSizeChangedListener: ((oldHeight: Int, newHeight: Int) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setOnSizeChangedListener(listener: (oldHeight: Int, newHeight: Int) -> Unit) {
        onSizeChangedListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != oldh) {
            onSizeChangedListener?.invoke(oldh, h)
        }
    }
}
