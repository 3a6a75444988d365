/*
 * Holds one story's data, read from JSON by Moshi with two snake_case keys, and written to and
 * rebuilt from an Android Parcel by hand.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class Story(
    val id: Long,
    val title: String,
    @Json(name = "image_url") val imageUrl: String?,
    val score: Int,
    val progress: Int,
    val available: Boolean,
    @Json(name = "available_at") val availableAt: String?
) : Parcelable
{
    override fun writeToParcel(out: Parcel, flags: Int){
        out.writeLong(id)
        out.writeString(title)
        out.writeString(imageUrl)
        out.writeInt(score)
        out.writeInt(progress)
        // The Boolean is stored as an Int, 1 or 0; reading treats any nonzero value as true.
        out.writeInt(if (available) 1 else 0)
        out.writeString(availableAt)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField @Suppress("UNUSED")
        val CREATOR: Parcelable.Creator<Story> = object : Parcelable.Creator<Story> {
            // Fields must be read in exactly the order writeToParcel writes them; any mismatch
            // shifts every later value.
            override fun createFromParcel(parcel: Parcel) = Story(
                    id = parcel.readLong(),
                    title = parcel.readString(),
                    imageUrl = parcel.readString(),
                    score = parcel.readInt(),
                    progress = parcel.readInt(),
                    available = parcel.readInt() != 0,
                    availableAt = parcel.readString()
            )
            // Gives an all-null array of the requested length.
            override fun newArray(size: Int) = arrayOfNulls<Story>(size)
        }
    }
}
