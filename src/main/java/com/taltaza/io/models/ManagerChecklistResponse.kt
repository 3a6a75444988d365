/*
 * Bundles a checklist title, its manager checklist items, its subcategories and optional filters,
 * decoded from JSON and passed between components as a Parcelable. writeToParcel flattens each
 * list as a count followed by the items' own parcel bodies. createFromParcel reads counts and
 * bodies in the identical order, delegating to each element's CREATOR.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class ManagerChecklistResponse (
    @Json(name = "checklist_title")
    val title: String?,
    val checklists: List<ManagerCheckListItem>,
    @Json(name = "sub_categories")
    val subCategories: List<Info.Subcategory>,
    @Json(name = "filters")
    val filters: Filters?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)

        // Items are written inline with no per-item markers, so this count tells the reader how
        // many to consume; for example, two items give 2 followed by two user-plus-item bodies.
        parcel.writeInt(checklists.size)
        for (checklist in checklists) {
            checklist.writeToParcel(parcel, flags)
        }

        parcel.writeInt(subCategories.size)
        for (subCategory in subCategories) {
            subCategory.writeToParcel(parcel, flags)
        }

        // Filters gets a 0/1 presence flag because it is nullable, unlike the two lists.
        if (filters == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            filters.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<ManagerChecklistResponse>{
        override fun createFromParcel(parcel: Parcel): ManagerChecklistResponse {
            val title = parcel.readString()
            val listSize = parcel.readInt()
            // The list is presized to the count it reads; a count of 0 yields an empty list and
            // reads no bodies.
            val checkList = ArrayList<ManagerCheckListItem>(listSize)
            repeat(listSize) {
                checkList.add(ManagerCheckListItem.CREATOR.createFromParcel(parcel))
            }

            val subCategoriesSize = parcel.readInt()
            val subCategories = ArrayList<Info.Subcategory>(subCategoriesSize)
            repeat(subCategoriesSize) {
                subCategories.add(Info.Subcategory.CREATOR.createFromParcel(parcel))
            }

            val filters =
                if (parcel.readInt() == 0) null
                else Filters.CREATOR.createFromParcel(parcel)

            return ManagerChecklistResponse(title = title, checklists = checkList, subCategories = subCategories, filters = filters)
        }

        override fun newArray(size: Int): Array<ManagerChecklistResponse?> {
            return arrayOfNulls(size)
        }

    }
}
