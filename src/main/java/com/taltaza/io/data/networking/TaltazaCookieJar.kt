package com.taltaza.io.data.networking

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Simple cookiejar that keeps in memory what it had seen.
 */
internal class TaltazaCookieJar : CookieJar {

    private val cookies = mutableListOf<Cookie>()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies.filterNotNull().filter {
            // Only cookies with both checked fields set are used
            it.name() != null && it.value() != null
        }.toList()
    }

    override fun saveFromResponse(url: HttpUrl, cookieList: List<Cookie>) {

        // Each response replaces the whole jar, so a response that sets no cookies leaves none to
        // send on later requests.
        cookies.clear()

        cookies.addAll(cookieList.filterNotNull().filter {
                // Only cookies with both checked fields set are kept
                it.name() != null && it.value() != null
        }.toList())

    }

}
