/*
 * Holds SSO connection settings mapped from JSON by Moshi, and copies them to and from a Parcel.
 * All three fields are non-null, so they are written in order endpoint, organizationId,
 * accessTokenRoute with no presence flags.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class SsoInfo(
    val endpoint: String,
    @Json(name = "organization_id") val organizationId: Long,
    @Json(name = "access_token_route") val accessTokenRoute: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(endpoint)
        parcel.writeLong(organizationId)
        parcel.writeString(accessTokenRoute)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SsoInfo> {
        /**
         * The !! calls throw NullPointerException if a null string appears at either string
         * position.
         */
        override fun createFromParcel(parcel: Parcel): SsoInfo {
            return SsoInfo(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SsoInfo?> {
            return arrayOfNulls(size)
        }
    }
}
