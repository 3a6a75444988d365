/*
 * Sends a view's scroll changes to one OnScrollChangeListenerCompat. On API 23 and above it uses
 * the view's own scroll listener, which replaces any listener set on the view earlier. Below that,
 * it watches the window's scroll notifications and compares them with the last position it saw.
 */
package com.taltaza.io.util

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

/**
 * Passes a view's scroll changes to an OnScrollChangeListenerCompat, also below API 23 where
 * View.setOnScrollChangeListener does not exist.
 */
class ListenScrollChangesHelper {

    fun addViewToListen(view: View?, listener: OnScrollChangeListenerCompat) {
        if (view == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                listener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY)
            }
        } else {
            // The tree observer fires for a scroll anywhere in the window and gives no positions.
            // The last position is therefore kept here and only this view's own moves are
            // reported: scrollY 0 to 120 arrives as scrollY 120 with oldScrollY 0.
            var oldScrollX = view.scrollX
            var oldScrollY = view.scrollY
            view.viewTreeObserver.addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener {
                val scrollX = view.scrollX
                val scrollY = view.scrollY
                if (scrollX != oldScrollX || scrollY != oldScrollY) {
                    listener.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY)
                    oldScrollX = scrollX
                    oldScrollY = scrollY
                }
            })
        }
    }
}
