// Stand-in for KAndroid's thread helpers (com.pawegio.kandroid, KThread.kt; not served here):
// background thread, main thread and delayed runners on the framework's Thread, Looper and Handler.
package com.pawegio.kandroid

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs the action on a new background thread.
 */
fun runAsync(action: () -> Unit) {
    Thread { action() }.start()
}

/**
 * Runs the action at once when already on the main thread, otherwise posts it there.
 */
fun runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        mainHandler.post { action() }
    }
}

/**
 * Runs the action after the delay on the looper of the calling thread.
 */
fun runDelayed(delayMillis: Long, action: () -> Unit) {
    Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({ action() }, delayMillis)
}

/**
 * Runs the action after the delay on the main thread.
 */
fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit) {
    mainHandler.postDelayed({ action() }, delayMillis)
}
