/*
 * Builds Glide image URLs whose cache key ignores the query string, so one image requested with
 * different query parameters shares a cache entry. The class loads from the full URL but keys by
 * nakedUri. buildUrl appends query parameters and getUriParams reads them back.
 */
package com.taltaza.io.util

import android.net.Uri
import com.bumptech.glide.load.model.GlideUrl
import java.net.URI

class GlideUrlWithQueryParameter(
    private val urlWithAWSParams: String?
) : GlideUrl(buildUrl(urlWithAWSParams, emptyMap())) {

    override fun getCacheKey(): String {
        return nakedUri(urlWithAWSParams)
    }

    override fun toString(): String {
        // Returns GlideUrl's own key, which is built from the full URL including the query.
        return super.getCacheKey()
    }
}

fun buildUrl(urlWithParams: String?, queryParams: Map<String, Any?>): String {
    if (urlWithParams.isNullOrEmpty()) {
        return "empty"
    }
    val sb = StringBuilder(urlWithParams)
    for ((key, value) in queryParams) {
        // The first added parameter gets "?" unless one is already present, and later ones get
        // "&". Values are not encoded, and a null value is appended as "null".
        if (sb.toString().contains("?")) {
            sb.append("&")
        } else {
            sb.append("?")
        }

        sb.append(key)
        sb.append("=")
        sb.append(value)
    }
    return sb.toString()
}


fun getUriParams(url: String?): Map<String, Any> {
    val params: MutableMap<String, Any> = LinkedHashMap()
    if (url != null) {
        val uri = Uri.parse(url)
        val paramNames = uri.queryParameterNames
        for (paramName in paramNames) {
            if (paramName != null) {
                val values = Uri.parse(url).getQueryParameters(paramName)
                if (values != null) {
                    // Only the first value of a repeated name is kept. The LinkedHashMap keeps the
                    // query order.
                    val paramValue = values.getOrNull(0)
                    if (paramValue != null) {
                        params[paramName] = paramValue
                    }
                }
            }
        }
    }
    return params
}

internal fun nakedUri(url: String?): String {
    if (url.isNullOrEmpty()) {
        return "empty"
    }

    val uri = URI(url)
    return URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
}
