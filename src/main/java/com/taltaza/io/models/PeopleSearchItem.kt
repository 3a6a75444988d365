/*
 * Holds one people-search result whose fields Moshi reads from the JSON keys named in @Json, and
 * lets it travel through Android Parcels. Values are written and read back in a fixed field order.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class PeopleSearchItem(
    @Json(name = "name") val name: String?,
    @Json(name = "category_id") val categoryId: Long?,
    @Json(name = "id") val id: Long?,
    @Json(name = "image_url") val imageUrl: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // a nullable Long is written as an int flag, 0 for null and 1 for present, with the long
        // following only when present.
        categoryId.also {
            if (it == null) {
                parcel.writeInt(0)
            }
            else {
                parcel.writeInt(1)
                parcel.writeLong(it)
            }
        }
        id.also {
            if (it == null) {
                parcel.writeInt(0)
            }
            else {
                parcel.writeInt(1)
                parcel.writeLong(it)
            }
        }
        parcel.writeString(imageUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PeopleSearchItem> = object :
            Parcelable.Creator<PeopleSearchItem> {
            override fun createFromParcel(parcel: Parcel): PeopleSearchItem {
                // reads must mirror writeToParcel: name, categoryId flag then value, id flag then
                // value, imageUrl. A null id writes only 0, so no long is read for it.
                return PeopleSearchItem(
                    name = parcel.readString(),
                    categoryId = if (parcel.readInt() == 0) null else parcel.readLong(),
                    id = if (parcel.readInt() == 0) null else parcel.readLong(),
                    imageUrl = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<PeopleSearchItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
