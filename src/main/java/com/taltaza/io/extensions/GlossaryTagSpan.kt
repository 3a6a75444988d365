/*
 * Clickable span whose tap hands its stored text to an optional GlossaryTagListener instead of
 * opening a URL.
 */
package com.taltaza.io.extensions

import android.text.style.URLSpan
import android.view.View
import com.taltaza.io.views.fragments.pages.GlossaryTagListener

class GlossaryTagSpan(val text: String, val clickListener: GlossaryTagListener?) : URLSpan("") {
    override fun onClick(widget: View) {
        this.clickListener?.onClick(text)
    }
}
