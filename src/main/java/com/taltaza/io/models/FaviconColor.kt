/*
 * Carries a list of Int colour values with a Double weight, and flattens them into a Parcel and
 * back. Each nullable field is written as a 0/1 presence flag followed by its data.
 * createFromParcel reads them back in the same order, so the two methods must change together.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class FaviconColor(
    val color: List<Int>?,
    val weight: Double?): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (color == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The size goes before the elements so that reading knows how many ints to pull. For
            // color [1, 2, 3] the Parcel gets 1, 3, 1, 2, 3.
            out.writeInt(color.size)
            color.forEach {
                out.writeInt(it)
            }
        }
        if (weight == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(weight)
        }
    }

    companion object CREATOR : Parcelable.Creator<FaviconColor> {
        override fun createFromParcel(parcel: Parcel): FaviconColor {
            return FaviconColor(
                color = if (parcel.readInt() == 0) null else {
                    val colorSize = parcel.readInt()
                    ArrayList<Int>(colorSize).also { colorList ->
                        for (i in 0 until colorSize) {
                            colorList.add(parcel.readInt())
                        }
                    }
                },

                weight = if (parcel.readInt() == 0) null else parcel.readDouble())
        }

        override fun newArray(size: Int): Array<FaviconColor?> {
            return arrayOfNulls(size)
        }
    }
}
