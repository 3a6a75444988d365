/*
 * Holds the user's setting for showing completed checklist items, decoded from JSON through Moshi
 * field names and passed between Android components as a Parcelable. Each nullable field is
 * written as an int presence flag, followed by its value only when present. createFromParcel reads
 * the same flags in the same order, so the two methods must change together.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class ManagePreferences(
    @Json(name = "id")
    val id: Long?,
    @Json(name = "show_completed_checklist_items")
    var showCompletedChecklistItems: Boolean?,
    @Json(name = "user_id")
    val userID: Long?
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order id, showCompletedChecklistItems, userID must match createFromParcel exactly,
     * since a parcel carries no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }

        if (showCompletedChecklistItems == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The Boolean goes out as an int: true is written as flag 1 then 1, false as 1 then 0,
            // and null as a single 0.
            parcel.writeInt(if (showCompletedChecklistItems!!) 1 else 0)
        }

        if (userID == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(userID)
        }

    }

    companion object CREATOR : Parcelable.Creator<ManagePreferences>{
        override fun createFromParcel(parcel: Parcel): ManagePreferences {

            val id = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readLong()
            }

            val showCompletedChecklistItems = if (parcel.readInt() == 0) {
                null
            } else{
                parcel.readInt() != 0
            }

            val userID = if (parcel.readInt() == 0) {
                null
            } else {
                (parcel.readLong())
            }

            return ManagePreferences(id, showCompletedChecklistItems, userID)
        }

        override fun newArray(size: Int): Array<ManagePreferences?> {
            return arrayOfNulls(size)
        }
    }

}
