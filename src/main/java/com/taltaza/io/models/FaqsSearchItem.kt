/*
 * Holds one FAQ search result, read from JSON through Moshi field names, and lets it travel
 * through an Android Parcel. writeToParcel and createFromParcel must handle the fields in the same
 * order: name, then categoryId, then id.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class FaqsSearchItem(
    @Json(name = "name") val name: String?,
    @Json(name = "category_id") val categoryId: Long?,
    @Json(name = "id") val id: Long?): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        // A Parcel has no null Long, so each nullable Long is preceded by a 0/1 flag. When
        // reading, a 0 flag gives null and the readLong is skipped.
        if (categoryId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(categoryId)
        }
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(id)
        }
    }

    companion object CREATOR : Parcelable.Creator<FaqsSearchItem> {
        override fun createFromParcel(parcel: Parcel): FaqsSearchItem {
            return FaqsSearchItem(
                name = parcel.readString(),
                categoryId = if (parcel.readInt() == 0) null else parcel.readLong(),
                id = if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<FaqsSearchItem?> {
            return arrayOfNulls(size)
        }
    }
}
