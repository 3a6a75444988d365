package com.taltaza.io.util

import android.os.AsyncTask
import org.jsoup.nodes.Document
import java.util.HashMap

/**
 * Chooses the preview images of a fetched page.
 */
abstract class BaseImagePickingStrategy {

    abstract fun getImages(asyncTask: AsyncTask<*, *, *>, document: Document, metaTags: HashMap<String, String>): List<String>

    /**
     * The page's declared preview image (og:image, twitter:image or image_src), if any.
     */
    protected fun getMetaImage(metaTags: HashMap<String, String>): List<String> {
        val images = ArrayList<String>()
        val image = metaTags["image"]
        if (!image.isNullOrBlank()) {
            images.add(image)
        }
        return images
    }

    /**
     * Absolute sources of the page's img tags, in page order, without duplicates; stops early when
     * the task was cancelled.
     */
    protected fun getImagesFromImgTags(asyncTask: AsyncTask<*, *, *>, document: Document): List<String> {
        val images = ArrayList<String>()
        for (element in document.select("img[src]")) {
            if (asyncTask.isCancelled) break
            val src = element.absUrl("src")
            if (src.isNotEmpty() && !images.contains(src)) {
                images.add(src)
            }
        }
        return images
    }
}
