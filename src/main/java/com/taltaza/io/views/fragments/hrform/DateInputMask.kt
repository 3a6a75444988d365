package com.taltaza.io.views.fragments.hrform

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Shapes what is typed into the field as a dd/MM/yyyy date, the form validateDate accepts: at most
 * eight digits, with the slashes put in while typing.
 */
class DateInputMask(private val input: EditText) {

    private var current = ""
    private var deleting = false

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            deleting = count > after
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val text = s?.toString() ?: return
            if (text == current) return
            val digits = text.filter { it.isDigit() }.take(8)
            val formatted = StringBuilder()
            digits.forEachIndexed { index, digit ->
                if (index == 2 || index == 4) formatted.append('/')
                formatted.append(digit)
            }
            // While typing forward, the slash follows the day and the month at once.
            if (!deleting && (digits.length == 2 || digits.length == 4)) formatted.append('/')
            current = formatted.toString()
            input.removeTextChangedListener(this)
            input.setText(current)
            input.setSelection(current.length)
            input.addTextChangedListener(this)
        }
    }

    fun listen() {
        input.addTextChangedListener(watcher)
    }

    fun stop() {
        input.removeTextChangedListener(watcher)
    }
}
