package com.taltaza.io.extensions

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Used to mark a string that should be displayed as mandatory with a '*' at the end
 */
fun TextView.markedMandatory() {
    val content = SpannableStringBuilder()
    try {
        content.append(this.text)
        content.append(" ")
        // The span covers only the asterisk, so the original text keeps its colour. Each call
        // appends another asterisk.
        var start = content.length
        content.append("*")
        var end = content.length
        content.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.text = content
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
