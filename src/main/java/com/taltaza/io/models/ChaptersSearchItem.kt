/*
 * Carries one chapter search result from JSON, with every field nullable, and flattens it to and
 * from a Parcel. Each nullable Long is written as a presence marker followed by the value, and
 * createFromParcel reads that marker to decide whether a long follows.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class ChaptersSearchItem(
    @Json(name = "name")
    val name: String?,
    @Json(name = "story_id")
    val storyId: Long?,
    @Json(name = "image_url")
    val imageUrl: String?,
    @Json(name = "id")
    val id: Long?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // A null storyId writes only the 0 marker and no long. For example, storyId = 5 writes 1
        // and then 5.
        if (storyId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(storyId)
        }
        parcel.writeString(imageUrl)
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChaptersSearchItem> {
            override fun createFromParcel(parcel: Parcel): ChaptersSearchItem {
                return ChaptersSearchItem(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<ChaptersSearchItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
