/*
 * A text spot with a coordinate string and mobile x/y integers, decoded from JSON through Moshi
 * key names and passed between Android components as a Parcelable. writeToParcel and CREATOR must
 * keep the same field order: two strings, then two ints.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class InfoSpot(
    val text: String,
    val coords: String,
    @Json(name = "mobile_x_coordinate") val mobileXCoordinate: Int,
    @Json(name = "mobile_y_coordinate") val mobileYCoordinate: Int
) : Parcelable {

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeString(coords)
        out.writeInt(mobileXCoordinate)
        out.writeInt(mobileYCoordinate)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<InfoSpot> =
            object : Parcelable.Creator<InfoSpot> {
                // Reads fields in exactly the order writeToParcel writes them, and the !! throws
                // if a string slot holds null.
                override fun createFromParcel(parcel: Parcel): InfoSpot = InfoSpot(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt()
                )

                override fun newArray(size: Int): Array<InfoSpot?> = arrayOfNulls(size)
            }
    }
}
