/*
 * Turns a theme's font URL into a Typeface and caches it in memory by the URL's file name, so URLs
 * sharing a file name share one entry. On a miss it asks LocalFileStore, which answers from disk
 * or after a download.
 */
package com.taltaza.io.data

import android.graphics.Typeface
import android.util.Log

import com.taltaza.io.extensions.getFileName
import com.taltaza.io.models.CustomTheme

import java.net.URL

class FontCache(val fileStore: LocalFileStore) {
    private var fontCache = HashMap<String, Typeface>()

    fun getTypeface(fontStyle: CustomTheme.CustomFontStyling, completed: (Typeface) -> Unit) {
        val url = fontStyle.url ?: return
        val filename = try { URL(url).getFileName() } catch (e: Exception) { null } ?: return
        val typeface = fontCache[filename]
        if(typeface != null) {
            completed(typeface)
        } else {
            fileStore.getFileWithUrl(url) {
                try {
                    val t = Typeface.createFromFile(it)
                    fontCache[filename] = t
                    completed(t)
                } catch (e: Exception ) {
                    Log.e("FontCache", e.toString())
                }
            }
        }
    }
}
