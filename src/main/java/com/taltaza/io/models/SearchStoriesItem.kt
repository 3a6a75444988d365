/*
 * Models a story search hit mapped from JSON by Moshi, and copies it to and from a Parcel in the
 * fixed order name, id, imageUrl.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class SearchStoriesItem(
    @Json(name = "name") val name: String?,
    @Json(name = "id") val id: Long?,
    @Json(name = "image_url") val imageUrl: String?
) : Parcelable {
    // The nullable id is preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The nullable strings rely on writeString and readString passing null through, so only
        // the Long needs a flag.
        parcel.writeString(name)
        if (id == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchStoriesItem> {
        override fun createFromParcel(parcel: Parcel): SearchStoriesItem {
            // The reads must mirror the writes. For example, a null id consumes only its 0 flag
            // before imageUrl is read.
            return SearchStoriesItem(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SearchStoriesItem?> {
            return arrayOfNulls(size)
        }
    }
}
