/*
 * A selectable option of an HR form question: an id and its text, parcelled as a long followed by
 * a string in that order.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable

data class AnswerOption(
    val id: Long,
    val option: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<AnswerOption> {
        /**
         * The !! holds because writeToParcel always writes a non-null option.
         */
        override fun createFromParcel(parcel: Parcel): AnswerOption =
            AnswerOption(parcel.readLong(), parcel.readString()!!)

        override fun newArray(size: Int): Array<AnswerOption?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(option)
    }
}
