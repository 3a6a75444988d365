package com.taltaza.io.util

import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taltaza.io.extensions.isSystemKeyboardVisible

/**
 * Calls back with true when the soft keyboard opens and false when it closes. It listens until
 * the activity pauses, so a listener made in onResume lasts one resumed period.
 */
class KeyboardEventListener(
    private val activity: AppCompatActivity,
    private val callback: (isOpen: Boolean) -> Unit
) {
    private var lastState: Boolean = activity.isSystemKeyboardVisible()

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val isOpen = activity.isSystemKeyboardVisible()
        if (isOpen != lastState) {
            lastState = isOpen
            callback(isOpen)
        }
    }

    init {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                    activity.lifecycle.removeObserver(this)
                }
            }
        })
    }
}
