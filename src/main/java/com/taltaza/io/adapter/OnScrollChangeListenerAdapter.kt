/*
 * Lets an OnScrollChangeListenerCompat be registered as a platform View.OnScrollChangeListener by
 * forwarding each scroll change to it with all five arguments unchanged.
 */
package com.taltaza.io.adapter

import android.view.View
import com.taltaza.io.util.OnScrollChangeListenerCompat

class OnScrollChangeListenerAdapter(private val mOnScrollChangeListener: OnScrollChangeListenerCompat) :
        View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        mOnScrollChangeListener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY)
    }

}
