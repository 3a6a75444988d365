/*
 * Carries a manager tip category across Android Parcels. writeToParcel and CREATOR must handle the
 * fields in the same order: id, then title, then a 0/1 flag, with sequence written only when the
 * flag is 1.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

data class ManagerTipCategory(override val id: Long,
                              override val title: String?,
                              val sequence: Int?) : Parcelable, ManagerTipItem {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ManagerTipCategory> {
            override fun createFromParcel(parcel: Parcel): ManagerTipCategory {
                return ManagerTipCategory(
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }
                )
            }

            override fun newArray(size: Int): Array<ManagerTipCategory?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        if (sequence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sequence)
        }
    }

}
