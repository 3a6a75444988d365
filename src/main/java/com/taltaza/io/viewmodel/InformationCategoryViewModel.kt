/*
 * Fetches one information category through InfoService and publishes its subcategories and an
 * ordered item list as LiveData, with a loading flag raised for the request.
 * getInformationItems(category, query) picks the list that matches the category's type and groups
 * it by subcategory before posting it. getSigning and postKnowledgeItemViewed hand their calls
 * straight to the service.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.Response
import com.taltaza.io.models.SubcategoryItem
import com.taltaza.io.models.User
import com.taltaza.io.services.InfoService
import com.taltaza.io.services.UserService

class InformationCategoryViewModel(private val infoService: InfoService, private val userService: UserService) : ViewModel() {

    private val informationCategories = MutableLiveData<List<Info.Subcategory>>()
    private val informationItems = MutableLiveData<List<SubcategoryItem>>()
    private val loading = MutableLiveData<Boolean>()

    fun getInformationCategories() = this.informationCategories
    fun getInformationItems() = this.informationItems
    fun getLoading() = this.loading

    // Items without a subcategory come first, followed by the items of each subcategory in sequence order.
    private fun groupInfoList(subcats: List<Info.Subcategory>?, items: List<Info.InfoItem>?): List<Info.InfoItem> {
        // Null items give an empty list, and with no subcategories the items come back unchanged
        // and in their original order.
        if (items == null) return emptyList()
        if (subcats == null || subcats.isEmpty()) return items

        val withoutSubCategory = items.filter { it.subCategoryId == null }.toList()
        // For subcategories A (sequence 2) and B (sequence 1) and items x (none), y (A) and z (B),
        // the result is x, z, y. Items whose subCategoryId matches no listed subcategory are
        // dropped.
        val groupedItems = subcats.sortedBy { it.sequence }.map {
            items.filter { it2 -> it2.subCategoryId == it.id }.toList()
        }.flatten()

        return withoutSubCategory + groupedItems
    }

    // People without a subcategory come first, followed by the people of each subcategory in sequence order.
    private fun groupPeopleList(subcats: List<Info.Subcategory>?, people: List<User>?): List<SubcategoryItem> {
        if (people == null) return emptyList()
        // People come back as-is here, which the return type allows because User is used as a
        // SubcategoryItem.
        if (subcats == null || subcats.isEmpty()) return people

        val withoutSubCategory = people.filter { it.subCategoryId == null }.toList()
        val groupedItems = subcats.sortedBy { it.sequence }.map {
            people.filter { it2 -> it2.subCategoryId == it.id }.toList()
        }.flatten()

        return withoutSubCategory + groupedItems
    }

    fun getInformationItems(category: InformationCategory, query: String) {
        this.loading.value = true
        // When the response has no data, neither list is updated, but loading is still cleared.
        this.infoService.fetchCategory(category.id, query) {
            it.data?.let {
                val subcats = it.subCategories
                val people = it.people
                val items = it.faq
                val newCals = it.glossary
                val files = it.files
                val signings = it.signings
                this.informationCategories.value = subcats

                // Category types other than the five listed here post an empty list.
                this.informationItems.value = when (category.type) {
                    InformationCategory.Type.People -> groupPeopleList(subcats, people)
                    InformationCategory.Type.Faq -> groupInfoList(subcats, items)
                    InformationCategory.Type.Glossary -> groupInfoList(subcats, newCals)
                    InformationCategory.Type.Files -> groupInfoList(subcats, files)
                    InformationCategory.Type.Signings -> groupInfoList(subcats, signings)
                    else -> emptyList()
                }
            }
            this.loading.value = false
        }
    }

    /**
     * The completion receives the service's response unchanged.
     */
    fun getSigning(signingId: Long, completion: (Response<Info.InfoItem>) -> Unit) {
        this.infoService.getSigning(signingId, completion)
    }

    fun postKnowledgeItemViewed(courseId: Long, itemId: Long, itemType: String) {
        // The empty completion means the response to the view report is ignored.
        this.infoService.postKnowledgeItemViewed(courseId, itemId, itemType) {}
    }
}
