/*
 * Pairs an answer string with a follow-up question, parcelled as the answer followed by the
 * question's fields inline and read back by CREATOR in that order.
 */
package com.taltaza.io.models

import android.os.Parcel
import android.os.Parcelable

data class HrSubQuestion(
    val answer: String,
    val question: HrFormQuestion
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(answer)
        question.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HrSubQuestion> {
            override fun createFromParcel(`in`: Parcel) = HrSubQuestion(
                answer = `in`.readString()!!,
                question = HrFormQuestion.CREATOR.createFromParcel(`in`)
            )

            override fun newArray(size: Int): Array<HrSubQuestion?> {
                return arrayOfNulls(size)
            }
        }
    }
}
