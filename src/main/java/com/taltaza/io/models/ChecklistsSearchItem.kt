/*
 * Holds one checklist search result that Moshi fills from JSON using the @Json names, and that
 * Android can pass between components as a Parcelable. Every field may be null. writeToParcel and
 * createFromParcel must read and write the same fields in the same order, using the same 0/1
 * presence flag before each nullable number.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class ChecklistsSearchItem(
    @Json(name = "name") val name: String?,
    @Json(name = "category_id") val categoryId: Long?,
    @Json(name = "id") val id: Long?,
    @Json(name = "checked") val checked: Boolean?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Each nullable number is preceded by an int flag: 0 means null and nothing more is
        // written, and 1 means the value follows, so categoryId 7 writes 1 then 7L.
        if (categoryId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(categoryId)
        }
        if (id == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        // checked writes a presence flag and then 1 or 0, so true writes 1,1 and null writes only
        // 0.
        if (checked == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (checked) 1 else 0)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ChecklistsSearchItem> {
        /**
         * Reads happen in the exact order of writeToParcel, and a null name comes back as null.
         */
        override fun createFromParcel(parcel: Parcel): ChecklistsSearchItem = ChecklistsSearchItem(
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ChecklistsSearchItem?> = arrayOfNulls(size)
    }
}
