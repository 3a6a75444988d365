/*
 * A callback that reports a view's new and previous scroll offsets.
 */
package com.taltaza.io.util

import android.view.View

interface OnScrollChangeListenerCompat {
    fun onScrollChange(
        v: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    )
}
