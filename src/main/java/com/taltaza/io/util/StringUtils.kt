/*
 * Holds constant tag names for font size, list, glossary and table elements, shared as one set of
 * strings.
 */
package com.taltaza.io.util

object StringUtils {
    const val FONTSIZE_TAG = "fontsize"
    const val LI_TAG = "listitem"
    const val UL_TAG = "unordered"
    const val OL_TAG = "ordered"
    const val GLOSSARY_TAG = "glossary"
    const val TABLE_CELL_TAG = "tablecell"
    const val TABLE_ROW_TAG = "tablerow"
    const val TABLE_TAG = "htmltable"
}
