/*
 * Returns the list from getMetaImage for the meta tags and appends getImagesFromImgTags results to
 * that same list only when it is empty.
 */
package com.taltaza.io.util

import android.os.AsyncTask
import org.jsoup.nodes.Document
import java.util.HashMap

class DefaultImagePickingStrategy : BaseImagePickingStrategy() {
    override fun getImages(asyncTask: AsyncTask<*, *, *>, document: Document, metaTags: HashMap<String, String>): List<String> {
        val result = getMetaImage(metaTags) as MutableList<String>
        if (result.isEmpty()) {
            result.addAll(getImagesFromImgTags(asyncTask, document))
        }
        return result
    }
}
