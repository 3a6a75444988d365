/*
 * A selectable language with a code, title, flag and selected/default markers, parcelled for
 * passing between Android components. The booleans are written as 1 or 0 and read back as true for
 * any nonzero value. Code is the only field allowed to be null in the parcel.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class LanguageTaltaza (
    val code: String?,
    val title: String,
    val selected: Boolean,
    val default: Boolean,
    val flag: String
): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(code)
        out.writeString(title)
        out.writeInt(if (selected) 1 else 0)
        out.writeInt(if (default) 1 else 0)
        out.writeString(flag)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LanguageTaltaza> =
            object : Parcelable.Creator<LanguageTaltaza> {
                // Reads fields in the order writeToParcel writes them, and the !! on title and
                // flag throws if either was null.
                override fun createFromParcel(parcel: Parcel): LanguageTaltaza = LanguageTaltaza(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!
                )

                override fun newArray(size: Int): Array<LanguageTaltaza?> = arrayOfNulls(size)
        }
    }
}
