package com.taltaza.io.util

import com.leocardz.link.preview.library.SearchUrls
import com.leocardz.link.preview.library.TextCrawler

class DefaultUrlExtractionStrategy : UrlExtractionStrategy {
    override fun extractUrls(textPassedToTextCrawler: String): List<String> {
        val results = SearchUrls.matches(textPassedToTextCrawler)
        // Only the first URL goes through TextCrawler.extendedTrim; an empty list is returned unchanged.
        if (results.size > 0) results[0] = TextCrawler.extendedTrim(results[0])
        return results
    }
}
