package com.taltaza.io.util

import android.os.AsyncTask
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.HashMap

/**
 * Builds a link preview for the first URL in a text: fetches the page in the background and reads
 * its title, description and images. onPre runs at once, onPos on the main thread when done; a
 * text without a URL, or a page that cannot be fetched, gives an empty SourceContent and
 * isNull = true.
 */
class TextCrawler(
    private val urlExtractionStrategy: UrlExtractionStrategy = DefaultUrlExtractionStrategy(),
    private val imagePickingStrategy: BaseImagePickingStrategy = DefaultImagePickingStrategy()
) {
    private var task: PreviewTask? = null

    fun makePreview(callback: LinkPreviewCallback, text: String) {
        // A new preview replaces one still running.
        task?.cancel(true)
        callback.onPre()
        task = PreviewTask(callback, urlExtractionStrategy, imagePickingStrategy).also {
            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text)
        }
    }

    fun cancel() {
        task?.cancel(true)
    }

    private class PreviewTask(
        private val callback: LinkPreviewCallback,
        private val urlExtractionStrategy: UrlExtractionStrategy,
        private val imagePickingStrategy: BaseImagePickingStrategy
    ) : AsyncTask<String, Void, SourceContent>() {

        override fun doInBackground(vararg params: String): SourceContent {
            val content = SourceContent()
            val url = urlExtractionStrategy.extractUrls(params[0]).firstOrNull() ?: return content
            content.url = url
            try {
                val response = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Linux; Android) LinkPreview")
                    .followRedirects(true)
                    .timeout(15_000)
                    .execute()
                val document = response.parse()
                val metaTags = readMetaTags(document)
                content.finalUrl = response.url().toString()
                content.title = metaTags["title"].takeUnless { it.isNullOrBlank() } ?: document.title()
                content.description = metaTags["description"] ?: ""
                content.images = imagePickingStrategy.getImages(this, document, metaTags)
            } catch (e: Exception) {
                content.finalUrl = ""
            }
            return content
        }

        override fun onPostExecute(result: SourceContent) {
            callback.onPos(result, result.finalUrl.isEmpty())
        }

        /**
         * Open Graph tags win over Twitter tags, which win over the plain meta tags.
         */
        private fun readMetaTags(document: Document): HashMap<String, String> {
            val metaTags = HashMap<String, String>()
            val keys = listOf("title", "description", "image")
            for (prefix in listOf("", "twitter:", "og:")) {
                for (key in keys) {
                    val element = document.select("meta[property=$prefix$key], meta[name=$prefix$key]").first() ?: continue
                    val value = if (key == "image") element.absUrl("content") else element.attr("content")
                    if (value.isNotBlank()) {
                        metaTags[key] = value
                    }
                }
            }
            if (metaTags["image"] == null) {
                document.select("link[rel=image_src]").first()?.absUrl("href")?.takeIf { it.isNotBlank() }?.let {
                    metaTags["image"] = it
                }
            }
            return metaTags
        }
    }
}
