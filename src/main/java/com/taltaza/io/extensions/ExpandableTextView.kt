package com.taltaza.io.extensions

import android.content.Context
import android.util.AttributeSet

/**
 * HtmlTextView that shows at most the maxLines given in the layout until it is expanded; toggle()
 * switches between all lines and that collapsed line count.
 */
open class ExpandableTextView : HtmlTextView {

    var isExpanded: Boolean = false
        private set

    /**
     * The collapsed line count, read once the layout attributes are applied.
     */
    private val collapsedMaxLines: Int = maxLines

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun toggle() {
        if (isExpanded) collapse() else expand()
    }

    fun expand() {
        if (isExpanded) return
        isExpanded = true
        maxLines = Int.MAX_VALUE
    }

    fun collapse() {
        if (!isExpanded) return
        isExpanded = false
        maxLines = collapsedMaxLines
    }
}
