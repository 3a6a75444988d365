/*
 * Moshi maps JSON keys onto this item's fields, and the class also implements Parcelable by hand.
 * writeToParcel and CREATOR must handle the fields in the same order: name, categoryId, id, then
 * imageUrl.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class GlossarySearchItem(
    @Json(name = "name")
    val name: String?,
    @Json(name = "category_id")
    val categoryId: Long?,
    @Json(name = "id")
    val id: Long?,
    @Json(name = "image_url")
    val imageUrl: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Each nullable Long is written as a presence int and then the value. A null categoryId
        // writes only 0, while 42 writes 1 and then 42.
        if (categoryId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(categoryId)
        }
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeString(imageUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GlossarySearchItem> {
            // The arguments are evaluated in order, so each readInt here checks the presence
            // marker written just before that Long.
            override fun createFromParcel(parcel: Parcel) = GlossarySearchItem(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<GlossarySearchItem?> = arrayOfNulls(size)
        }
    }
}
