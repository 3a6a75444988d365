/*
 * Models a page search hit whose JSON keys Moshi maps through the @Json annotations, and copies it
 * to and from a Parcel. The writer and the reader share the fixed order name, storyId, chapterId,
 * id, so reordering either side alone would shift every later read.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class SearchPageItem(
    @Json(name = "name") val name: String?,
    @Json(name = "story_id") val storyId: Long?,
    @Json(name = "chapter_id") val chapterId: Long?,
    @Json(name = "id") val id: Long?
) : Parcelable {
    // Nullable values are preceded by a presence flag (0 = null, 1 = value follows)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Name needs no flag because writeString records null and readString returns it as null.
        parcel.writeString(name)
        if (storyId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(storyId)
        }
        if (chapterId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(chapterId)
        }
        if (id == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchPageItem> {
        override fun createFromParcel(parcel: Parcel): SearchPageItem {
            // For example, storyId 5, chapterId null and id 9 are written as 1,5,0,1,9 after the
            // name, and the reader consumes the values in that same sequence.
            return SearchPageItem(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<SearchPageItem?> {
            return arrayOfNulls(size)
        }
    }
}
