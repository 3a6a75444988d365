/*
 * Holds one page of new hires plus the next page number and total count. Moshi decodes it from
 * snake_case JSON keys, and Android passes it between components as a Parcel. Each nullable field
 * becomes a 0/1 presence flag. The list also writes its size and then each NewHire inline, so
 * createFromParcel must read fields and entries in the same order.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class NewHireList(@Json(name = "new_hires") val newHires: List<NewHire>?,
                       @Json(name = "next_page") val nextPage: Int?,
                       @Json(name = "total_count") val totalCount: Int?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (this.newHires == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size tells the reader how many NewHire records follow. For example, flag 1, size
            // 2, then two entries.
            dest.writeInt(this.newHires.size)
            for (hire in this.newHires) {
                hire.writeToParcel(dest, flags)
            }
        }

        if (this.nextPage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.nextPage)
        }

        if (this.totalCount == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.totalCount)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewHireList> = object : Parcelable.Creator<NewHireList> {
            override fun createFromParcel(source: Parcel): NewHireList {
                val newHires = if (source.readInt() == 0) {
                    null
                } else {
                    val totalNewHires = source.readInt()
                    // Presized to the written count. A count of 0 gives an empty list rather than
                    // null, which keeps empty and missing distinct.
                    val newHires = ArrayList<NewHire>(totalNewHires)
                    repeat(totalNewHires) {
                        // Each entry must consume exactly what hire.writeToParcel wrote, or the
                        // later flags are misread.
                        newHires.add(NewHire.CREATOR.createFromParcel(source))
                    }
                    newHires
                }

                val nextPage = if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                }

                val totalCount = if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                }

                return NewHireList(newHires, nextPage, totalCount)
            }

            override fun newArray(size: Int): Array<NewHireList?> = arrayOfNulls(size)
        }
    }

}
