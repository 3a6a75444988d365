/*
 * Turns an HTML string into styled text: setHtmlText renames the list and table tags, parses the
 * result with Html.fromHtml and a private tag handler, and trims trailing whitespace. The handler
 * keeps a stack of open lists and places zero-length mark spans where a list item or glossary term
 * begins. At the closing tag it removes the mark and spans the range from there to the current
 * end. Every setHtmlText call makes a new handler, so list state never carries over from one text
 * to the next.
 */
package com.taltaza.io.extensions

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.widget.TextView
import com.taltaza.io.util.StringUtils
import com.taltaza.io.views.fragments.pages.GlossaryTagListener
import org.xml.sax.XMLReader

/**
 * TextView that renders HTML. Lists are drawn with bullets or numbers, table cells are put side by
 * side, and <glossary>text</glossary> becomes a clickable GlossaryTagSpan reporting its text to
 * the glossary listener.
 */
open class HtmlTextView : TextView {

    /**
     * Captured into each GlossaryTagSpan at parse time, so it must be set before setHtmlText;
     * later changes do not reach spans already built.
     */
    private var glossaryTagClickListener: GlossaryTagListener? = null

    /**
     * Gap between a bullet and its text, in pixels.
     */
    private var bulletMargin: Int = BulletSpan.STANDARD_GAP_WIDTH

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Glossary spans only react to taps through LinkMovementMethod, so it is set here.
     */
    fun setGlossaryTagClickListener(listener: GlossaryTagListener?) {
        glossaryTagClickListener = listener
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Only read when a list item closes, so it affects texts parsed after this call.
     */
    fun setBulletMargin(margin: Int) {
        bulletMargin = margin
    }

    fun setHtmlText(html: String) {
        // Tags the framework does not know are passed to HtmlTagHandler; no image getter is given.
        val spanned = Html.fromHtml(overrideTags(html), Html.FROM_HTML_MODE_LEGACY, null, HtmlTagHandler())
        text = trimTrailingWhitespace(spanned)
    }

    /**
     * Lists and tables get tag names the framework does not know, so they reach the tag handler
     * instead of the framework's own handling.
     */
    private fun overrideTags(html: String): String {
        var result = html
        // The lookahead needs whitespace, / or > after the name, so <li> and </ul> match while
        // <link> or <thead> are left alone.
        TAG_NAMES.forEach { (tag, name) ->
            result = result.replace(Regex("<(/?)$tag(?=[\\s/>])", RegexOption.IGNORE_CASE), "<$1$name")
        }
        return result
    }

    private fun trimTrailingWhitespace(text: Spanned): CharSequence {
        var end = text.length
        // Removes the newlines the handler appends after the last list item or table row.
        while (end > 0 && Character.isWhitespace(text[end - 1])) end--
        return text.subSequence(0, end)
    }

    /**
     * count holds the number last printed in an ordered list.
     */
    private class ListMark(val ordered: Boolean, var count: Int = 0)
    private class ListItemMark
    private class GlossaryMark

    private inner class HtmlTagHandler : Html.TagHandler {

        /**
         * Stack of open lists; its size is the nesting level.
         */
        private val lists = ArrayList<ListMark>()

        override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
            when (tag.toLowerCase()) {
                StringUtils.UL_TAG, StringUtils.OL_TAG -> {
                    // A closing tag with no open list is ignored.
                    if (opening) lists.add(ListMark(tag.equals(StringUtils.OL_TAG, ignoreCase = true)))
                    else if (lists.isNotEmpty()) lists.removeAt(lists.size - 1)
                    startNewLine(output)
                }
                StringUtils.LI_TAG -> if (opening) {
                    startNewLine(output)
                    val list = lists.lastOrNull()
                    if (list != null && list.ordered) {
                        // Example: the third item of an ordered list is printed as "3. ".
                        list.count++
                        output.append("${list.count}. ")
                    }
                    // Set after the number, so the item's spans start at its text.
                    start(output, ListItemMark())
                } else {
                    startNewLine(output)
                    val start = end(output, ListItemMark::class.java) ?: return
                    // The list is still open here, so the level counts it: an item in a
                    // second-level list gets a 30 pixel margin, and a third-level one 60.
                    val level = lists.size
                    val ordered = lists.lastOrNull()?.ordered ?: false
                    if (level > 1) {
                        setSpan(output, LeadingMarginSpan.Standard(INDENT * (level - 1)), start)
                    }
                    if (!ordered) setSpan(output, BulletSpan(bulletMargin), start)
                }
                StringUtils.TABLE_TAG, StringUtils.TABLE_ROW_TAG -> startNewLine(output)
                // Cells of a row are joined by a space, and rows and tables each start a new line.
                StringUtils.TABLE_CELL_TAG -> if (!opening) output.append(" ")
                StringUtils.GLOSSARY_TAG -> if (opening) {
                    start(output, GlossaryMark())
                } else {
                    val start = end(output, GlossaryMark::class.java) ?: return
                    // The term's visible text is taken from the output before the span is set over
                    // it.
                    val glossaryText = output.subSequence(start, output.length).toString()
                    setSpan(output, GlossaryTagSpan(glossaryText, glossaryTagClickListener), start)
                }
            }
        }

        private fun startNewLine(output: Editable) {
            // Never adds a newline at the very start, or a second one in a row.
            if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append("\n")
        }

        private fun start(output: Editable, mark: Any) {
            val length = output.length
            // The zero-length mark stays at this offset while text is appended after it.
            output.setSpan(mark, length, length, Spannable.SPAN_MARK_MARK)
        }

        /**
         * Removes the last mark of the given kind and returns where it started.
         */
        private fun <T> end(output: Editable, kind: Class<T>): Int? {
            val marks = output.getSpans(0, output.length, kind)
            // Null when no start mark exists, such as a closing tag without an opening one, and
            // the callers then stop.
            val mark = marks.lastOrNull() ?: return null
            val start = output.getSpanStart(mark)
            output.removeSpan(mark)
            return start
        }

        private fun setSpan(output: Editable, span: Any, start: Int) {
            val end = output.length
            // Empty ranges get no span, so an empty list item gets no bullet or margin.
            if (start < end) output.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        /**
         * Extra leading margin per nesting level, in pixels.
         */
        private const val INDENT = 30

        /**
         * th maps to the same name as td, so header cells are joined like data cells.
         */
        private val TAG_NAMES = listOf(
            "ul" to StringUtils.UL_TAG,
            "ol" to StringUtils.OL_TAG,
            "li" to StringUtils.LI_TAG,
            "table" to StringUtils.TABLE_TAG,
            "tr" to StringUtils.TABLE_ROW_TAG,
            "td" to StringUtils.TABLE_CELL_TAG,
            "th" to StringUtils.TABLE_CELL_TAG
        )
    }
}
