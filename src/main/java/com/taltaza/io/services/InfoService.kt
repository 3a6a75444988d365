/*
 * Forwards knowledge-base requests (category contents, category lists, single signings and view
 * tracking) straight to the API, passing each caller's callback through without touching the
 * response. No state is held beyond the API reference.
 */
package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.Response
import okhttp3.ResponseBody

class InfoService(val api: ApiInterface) {

    fun fetchCategory(
        categoryId: String,
        searchTerm: String?,
        completion: (response: Response<Info>) -> Unit
    ) {
        // searchTerm is nullable and passed through as is.
        api.getInformationCategory(categoryId, searchTerm, completion)
    }

    fun getSigning(signingId: Long, completion: (response: Response<Info.InfoItem>) -> Unit) {
        api.getSigning(signingId, completion)
    }

    fun fetchCategories(
        courseId: Long,
        completion: (response: Response<List<InformationCategory>>) -> Unit
    ) {
        api.getInformationCategories(courseId, completion)
    }

    fun postKnowledgeItemViewed(
        courseId: Long,
        itemId: Long,
        itemType: String,
        completion: (response: Response<ResponseBody>) -> Unit
    ) {
        // itemType is passed through as a raw string.
        api.postKnowledgeItemViewed(courseId, itemId, itemType, completion)
    }
}
