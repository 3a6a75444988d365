// Stand-in for Android Link Preview's TextCrawler (com.leocardz.link.preview.library, not served
// here). The app crawls pages with its own util.TextCrawler and uses only this text helper.
package com.leocardz.link.preview.library

class TextCrawler {
    companion object {
        /**
         * Collapses every run of white space, line breaks included, into one space and trims the
         * ends.
         */
        fun extendedTrim(content: String): String {
            return content.replace(Regex("[\\s\\u00A0]+"), " ").trim()
        }
    }
}
