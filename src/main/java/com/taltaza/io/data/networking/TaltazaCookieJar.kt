package com.taltaza.io.data.networking

import x5.n_2
import x5.o_2
import x5.y_2

/**
 * Simple cookiejar that keeps in memory what it had seen.
 */
internal class TaltazaCookieJar : o_2 {

    private val cookies = mutableListOf<n_2>()

    override fun loadForRequest(url: y_2): List<n_2> {
        return cookies.filterNotNull().filter {
            // Only cookies with both checked fields set are used
            it.c() != null && it.k() != null
        }.toList()
    }

    override fun saveFromResponse(url: y_2, cookieList: List<n_2>) {

        // Each response replaces the whole jar, so a response that sets no cookies leaves none to
        // send on later requests.
        cookies.clear()

        cookies.addAll(cookieList.filterNotNull().filter {
                // Only cookies with both checked fields set are kept
                it.c() != null && it.k() != null
        }.toList())

    }

}
