package com.taltaza.io.extensions

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    }.also { addTextChangedListener(it) }

/**
 * Lets a focused multi-line field scroll its own text inside a scrolling parent: while it is
 * touched, the parent may not take the gesture over.
 */
@SuppressLint("ClickableViewAccessibility")
fun EditText.fixScrolling() {
    setOnTouchListener { view, event ->
        if (view.hasFocus()) {
            view.parent?.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        false
    }
}
