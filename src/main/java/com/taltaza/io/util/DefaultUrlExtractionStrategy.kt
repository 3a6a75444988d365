package com.taltaza.io.util

import f3.c_2
import f3.e_2

class DefaultUrlExtractionStrategy : UrlExtractionStrategy {
    override fun extractUrls(textPassedToTextCrawler: String): List<String> {
        val results = c_2.a(textPassedToTextCrawler)
        // Only the first URL goes through e_2.a; an empty list is returned unchanged.
        if (results.size > 0) results[0] = e_2.a(results[0])
        return results
    }
}
