/*
 * Describes a tip with an id, text, image URL and optional subcategory, decoded from JSON and
 * usable wherever a ManagerTipItem is expected. It parcels its fields in declaration order, and
 * the CREATOR reads them back in that same order.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class ManagerTip(
    override val id: Long,
    override val title: String?,
    val description: String?,
    @Json(name = "image_url")
    val imageUrl: String?,
    @Json(name = "sub_category_id")
    val subcategoryId: Long?
) : Parcelable, ManagerTipItem {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)

        // subcategoryId is nullable, so it gets a 0/1 flag; for example, 42 is written as 1 then
        // 42, and null as a single 0.
        if (subcategoryId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(subcategoryId)
        }
    }

    companion object CREATOR : Parcelable.Creator<ManagerTip>{
        override fun createFromParcel(parcel: Parcel): ManagerTip {
            return ManagerTip(
                id = parcel.readLong(),
                title = parcel.readString(),
                description = parcel.readString(),
                imageUrl = parcel.readString(),
                subcategoryId = if (parcel.readInt() == 0) null else parcel.readLong(),
            )
        }

        override fun newArray(size: Int): Array<ManagerTip?> {
            return arrayOfNulls(size)
        }
    }
}
