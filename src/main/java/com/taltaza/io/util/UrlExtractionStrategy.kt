package com.taltaza.io.util

/**
 * Picks the URLs out of the text handed to TextCrawler; the first one is previewed.
 */
interface UrlExtractionStrategy {
    fun extractUrls(textPassedToTextCrawler: String): List<String>
}
