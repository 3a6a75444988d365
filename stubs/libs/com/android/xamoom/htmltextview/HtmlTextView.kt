// Stand-in for xamoom's HtmlTextView (com.android.xamoom.htmltextview, not served here): a text view
// that shows an HTML string with working links.
package com.android.xamoom.htmltextview

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

open class HtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setHtmlText(html: String?) {
        text = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).trimEnd()
        movementMethod = LinkMovementMethod.getInstance()
    }
}
