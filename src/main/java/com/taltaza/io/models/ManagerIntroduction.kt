/*
 * Carries introduction content, namely a title, description, image URL and video URL, decoded from
 * JSON and passed between Android components as a Parcelable, with all four fields held as
 * nullable strings.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class ManagerIntroduction(
    val title: String?,
    val description: String?,
    @Json(name="image_url")
    val imageUrl: String?,
    @Json(name = "video_url")
    val videoUrl: String?
):Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel.writeString accepts null, so no presence flags are needed; the CREATOR must read the
     * four strings in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        parcel.writeString(videoUrl)
    }


    companion object CREATOR : Parcelable.Creator<ManagerIntroduction>{
        override fun createFromParcel(parcel: Parcel): ManagerIntroduction {

            return ManagerIntroduction(
                title = parcel.readString(),
                description = parcel.readString(),
                imageUrl = parcel.readString(),
                videoUrl = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<ManagerIntroduction?> {
            return arrayOfNulls(size)
        }
    }
}
