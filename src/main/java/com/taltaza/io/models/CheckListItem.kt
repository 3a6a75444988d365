/*
 * Models one checklist entry parsed from JSON, with a mutable checked flag and a subcategory id
 * that satisfies SubcategoryItem. The optional sequence and subCategoryId are each parceled as a
 * 0/1 presence marker and then the value, and createFromParcel mirrors writeToParcel field for
 * field.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
open class CheckListItem(
        val id: Long,
        val title: String,
        val sequence: Int?,
        var checked: Boolean,
        @Json(name = "due_date")
        val dueDate: String?,
        @Json(name = "checklist_category_id")
        override var subCategoryId: Long?
) : Parcelable, SubcategoryItem {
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
        // checked is written as 1 or 0 between sequence and dueDate. The reader relies on this
        // position, so it must not move.
        parcel.writeInt(if (checked) 1 else 0)
        parcel.writeString(dueDate)
        if (subCategoryId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // subCategoryId is an open override var, so Kotlin cannot smart-cast it after the null
            // check. The !! asserts it is still non-null here.
            parcel.writeLong(subCategoryId!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CheckListItem> {
            override fun createFromParcel(parcel: Parcel): CheckListItem {
                return CheckListItem(
                        parcel.readLong(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        parcel.readInt() != 0,
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<CheckListItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
