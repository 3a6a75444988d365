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
        val now = System.currentTimeMillis()
        synchronized(cookies) {
            return cookies.filterNotNull().filter {
                // Only unexpired cookies matching the url with both checked fields set are used
                it.name() != null && it.value() != null && it.expiresAt() > now && it.matches(url)
            }.toList()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookieList: List<Cookie>) {

        // Each response adds its cookies to the jar, replacing stored cookies with the same name,
        // domain and path.
        val incoming = cookieList.filterNotNull().filter {
                // Only cookies with both checked fields set are kept
                it.name() != null && it.value() != null
        }.toList()

        synchronized(cookies) {
            cookies.removeAll { old ->
                incoming.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
            }
            cookies.addAll(incoming)
        }

    }

}
