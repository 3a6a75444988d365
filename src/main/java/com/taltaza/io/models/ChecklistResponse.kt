/*
 * Wraps a checklist response (an optional title, its items and its subcategories) and parcels the
 * whole tree. Each list is written as a count followed by its elements. Items go through
 * writeParcelable, which also records their class, while subcategories are written inline with no
 * class header, so createFromParcel must read them through Info.Subcategory.CREATOR in the same
 * order.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ChecklistResponse(
        @Json(name = "checklist_title")
        val title: String?,
        val checklists: List<CheckListItem>,
        @Json(name = "sub_categories")
        val subCategories: List<Info.Subcategory>
 ) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(checklists.size)
        checklists.forEach {
            parcel.writeParcelable(it, flags)
        }
        parcel.writeInt(subCategories.size)
        subCategories.forEach {
            // Written inline with no class name, so the reader cannot use readParcelable for these
            // entries.
            it.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChecklistResponse> {
            override fun createFromParcel(parcel: Parcel): ChecklistResponse {
                val title = parcel.readString()
                val listLen = parcel.readInt()
                // The count was written just before the items. For example, 3 means exactly three
                // parceled items follow.
                val list = ArrayList<CheckListItem>(listLen)

                for (i in 0 until listLen) {
                    // Uses this class's loader to resolve the class name that writeParcelable
                    // stored before each item.
                    list.add(parcel.readParcelable(ChecklistResponse::class.java.classLoader))
                }

                val subCategoriesLen = parcel.readInt()
                val subCategories = ArrayList<Info.Subcategory>(subCategoriesLen)

                for (i in 0 until subCategoriesLen) {
                    // Calls the creator directly, reading exactly the fields that it.writeToParcel
                    // wrote above.
                    subCategories.add(Info.Subcategory.CREATOR.createFromParcel(parcel))
                }
                return ChecklistResponse(
                        title = title,
                        checklists = list,
                        subCategories = subCategories
                )
            }

            override fun newArray(size: Int): Array<ChecklistResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
