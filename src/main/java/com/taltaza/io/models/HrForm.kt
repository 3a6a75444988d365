/*
 * Parcels a form's submit page title, its description and its list of categories. Each category is
 * written inline through HrFormCategory's own writeToParcel, and CREATOR rebuilds the list with
 * HrFormCategory.CREATOR.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class HrForm(
    @Json(name = "submit_page_title")
    val submitPageTitle: String,
    @Json(name = "submit_page_description")
    val submitPageDescription: String,
    val categories: List<HrFormCategory>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(submitPageTitle)
        parcel.writeString(submitPageDescription)
        // The size prefix tells the reader how many categories follow, so two categories write 2
        // and then each category's data in turn.
        parcel.writeInt(categories.size)
        categories.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HrForm> {
            override fun createFromParcel(parcel: Parcel): HrForm {
                return HrForm(
                    parcel.readString(),
                    parcel.readString(),
                    List(parcel.readInt()) { HrFormCategory.CREATOR.createFromParcel(parcel) }
                )
            }

            override fun newArray(size: Int): Array<HrForm?> = arrayOfNulls(size)
        }
    }
}
