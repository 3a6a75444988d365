/*
 * Parcels an answer option's id and text. CREATOR reads them back in the same order they were
 * written.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

data class HrAnswerOption(
    val id: Long,
    val option: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(option)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HrAnswerOption> {
            // The option is read as a platform String into a non-null parameter.
            override fun createFromParcel(parcel: Parcel) = HrAnswerOption(
                parcel.readLong(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<HrAnswerOption?> = arrayOfNulls(size)
        }
    }
}
