/*
 * Parcels a group with an id, a title and an optional checked flag. CREATOR reads the fields back
 * in the same order that writeToParcel writes them.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class GroupItem(var id: Long,
                     var title: String,
                     var checked: Boolean?) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        // A null flag is written as a single 0; otherwise a presence marker followed by the value
        val checked = checked
        if (checked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (checked) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GroupItem> {
            // The title is read as a platform String into a non-null parameter.
            override fun createFromParcel(parcel: Parcel) = GroupItem(
                parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<GroupItem?> = arrayOfNulls(size)
        }
    }
}
