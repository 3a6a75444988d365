/*
 * Fetches a course's information categories, gives every Files-type category a title supplied by
 * the caller, and posts the result as LiveData with a loading flag.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.InformationCategory
import com.taltaza.io.services.InfoService

class KnowledgeViewModel(private val infoService: InfoService) : ViewModel() {

    private val loading = MutableLiveData<Boolean>()
    private val knowledgeItems = MutableLiveData<List<InformationCategory>>()

    fun getKnowledgeItems() = this.knowledgeItems
    fun getLoading() = this.loading

    /**
     * The iterator's set replaces the element that next just returned with a copy carrying the new
     * title. For example, Faq "FAQ" and Files "Docs" with the title "Files" become Faq "FAQ" and
     * Files "Files".
     */
    private fun internationalizationOfCategories(categories: List<InformationCategory>, titleForFilesCategory: String) = categories.toMutableList().apply {
        listIterator().apply {
            while (hasNext()) {
                next().apply {
                    if (type == InformationCategory.Type.Files) {
                        set(copy(title = titleForFilesCategory))
                    }
                }
            }
        }
    }.toList()

    fun getKnowledgeItems(courseId: Long, titleForFilesCategory: String) {
        this.loading.value = true

        this.infoService.fetchCategories(courseId) {
            // Null data leaves the previously posted categories in place.
            if (it.data != null) {
                val categories = it.data!!
                this.knowledgeItems.value = internationalizationOfCategories(categories, titleForFilesCategory)
            }

            this.loading.value = false
        }
    }
}
