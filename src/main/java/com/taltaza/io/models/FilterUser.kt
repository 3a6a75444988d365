/*
 * Describes a user offered as a filter choice, with JSON names for Moshi and a mutable selected
 * flag. The five fields go into the Parcel in one fixed order, and createFromParcel repeats that
 * order exactly.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class FilterUser(
        var id: Long,
        @Json(name = "full_name") var firstName: String?,
        @Json(name = "job_title") var jobTitle: String?,
        @Json(name = "image_url") var imageUrl: String?,
        var selected: Boolean = false): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(firstName)
        out.writeString(jobTitle)
        out.writeString(imageUrl)
        // The Boolean is stored as an Int, 1 for true and 0 for false. Reading treats any nonzero
        // value as true.
        out.writeInt(if (selected) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<FilterUser> {
        override fun createFromParcel(parcel: Parcel): FilterUser {
            return FilterUser(
                id = parcel.readLong(),
                firstName = parcel.readString(),
                jobTitle = parcel.readString(),
                imageUrl = parcel.readString(),
                selected = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FilterUser?> {
            return arrayOfNulls(size)
        }
    }
}
