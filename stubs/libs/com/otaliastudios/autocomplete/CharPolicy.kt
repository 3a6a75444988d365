// Stand-in for Autocomplete's CharPolicy (com.otaliastudios.autocomplete, not served here): the
// popup opens when the trigger character is typed at the start of a word, and the query is the
// text between it and the cursor; white space or removing the trigger closes it. The trigger's
// place is kept as a span, so getQueryRange can find the query later.
package com.otaliastudios.autocomplete

import android.text.Selection
import android.text.Spannable
import android.text.Spanned

class CharPolicy(private val trigger: Char) {

    private class TriggerSpan

    /**
     * Marks and returns true when a trigger before the cursor starts the current word.
     */
    internal fun shouldShowPopup(text: Spannable, cursor: Int): Boolean {
        clearSpans(text)
        var index = cursor - 1
        while (index >= 0) {
            val char = text[index]
            if (char == trigger) {
                if (index == 0 || text[index - 1].isWhitespace()) {
                    text.setSpan(TriggerSpan(), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    return true
                }
                return false
            }
            if (char.isWhitespace()) return false
            index--
        }
        return false
    }

    internal fun getQuery(text: Spannable): CharSequence {
        val range = getQueryRange(text) ?: return ""
        return text.subSequence(range[0], range[1])
    }

    internal fun onDismiss(text: Spannable) {
        clearSpans(text)
    }

    private fun clearSpans(text: Spannable) {
        text.getSpans(0, text.length, TriggerSpan::class.java).forEach { text.removeSpan(it) }
    }

    companion object {
        /**
         * Start (just after the trigger) and end (the cursor) of the current query, or null when no
         * query is open.
         */
        fun getQueryRange(text: Spannable): IntArray? {
            val span = text.getSpans(0, text.length, TriggerSpan::class.java).firstOrNull() ?: return null
            val start = text.getSpanEnd(span)
            val cursor = Selection.getSelectionEnd(text)
            val end = if (cursor >= start) cursor else start
            return intArrayOf(start, end)
        }
    }
}
