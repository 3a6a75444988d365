package com.taltaza.io.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun Activity.hideKeyboard() {
    // Without a focused view the window token of the content view is used.
    val view: View = currentFocus ?: findViewById<View>(android.R.id.content) ?: return
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) {
    activity.hideKeyboard()
}

fun Activity.showKeyboard(view: View) {
    view.requestFocus()
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Reads the IME insets of the window; before the window is attached there are none, so false.
 */
fun Activity.isSystemKeyboardVisible(): Boolean {
    val insets = ViewCompat.getRootWindowInsets(window.decorView) ?: return false
    return insets.isVisible(WindowInsetsCompat.Type.ime())
}
