/*
 * Holds one chapter record parsed from JSON by Moshi, with @Json mapping the snake_case keys, and
 * passes it between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order and with the same types.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class Chapter(
        val id: Long,
        val title: String,
        @Json(name = "image_url")
        val imageUrl: String?,
        val score: Int,
        val progress: Int,
        @Json(name = "chapter_locked")
        val chapterLocked: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(imageUrl)
        parcel.writeInt(score)
        parcel.writeInt(progress)
        // The lock flag is stored as an int, 1 for true and 0 for false, and createFromParcel
        // treats any nonzero value as locked.
        parcel.writeInt(if (chapterLocked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Chapter> {
            override fun createFromParcel(parcel: Parcel): Chapter {
                // Reads back in write order: id, title, imageUrl, score, progress, lock flag.
                // Swapping any two reads would shift every later value.
                return Chapter(
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Chapter?> {
                return arrayOfNulls(size)
            }
        }
    }
}
