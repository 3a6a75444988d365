/*
 * Holds a new-hire chapter's id, title, progress and score, and parcels them for Android.
 * writeToParcel writes id and title, then each nullable Int as a 0/1 presence flag followed by its
 * value only when present. createFromParcel reads in exactly this order, so changing one side
 * without the other shifts every later field.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class NewHireChapter(val id: Long,
                          val title: String?,
                          val progress: Int?,
                          val score: Int?): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.id)
        dest.writeString(this.title)

        if (this.progress == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.progress)
        }

        if (this.score == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.score)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewHireChapter> = object : Parcelable.Creator<NewHireChapter> {
            override fun createFromParcel(source: Parcel): NewHireChapter {
                val id = source.readLong()
                val title = source.readString()

                // The flag int is always consumed, and the value int is read only when the flag is
                // nonzero. For example, a null progress takes up a single 0.
                val progress = if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                }

                val score = if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                }

                return NewHireChapter(id, title, progress, score)
            }

            override fun newArray(size: Int): Array<NewHireChapter?> = arrayOfNulls(size)
        }
    }

}
