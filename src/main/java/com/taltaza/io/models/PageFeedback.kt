/*
 * Carries feedback for a page: a description and an optional list of per-answer entries, each with
 * an id, a status and a feedback text. Both classes are parceled by hand. Each Answer is written
 * inline through its own writeToParcel and read back through Answer.createFromParcel, so the two
 * orders must match.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class PageFeedback(val description: String?, val answers: List<Answer>?): Parcelable {
    override fun describeContents() = 0

    data class Answer(val id: Long, val status: Boolean, val feedback: String): Parcelable {
        override fun describeContents() = 0

        companion object CREATOR: Parcelable.Creator<Answer> {
            /**
             * Reads the long, the 0/1 status and the string in the order writeToParcel writes
             * them; feedback is never written as null, so the !! holds.
             */
            override fun createFromParcel(parcel: Parcel) = Answer(parcel.readLong(), parcel.readInt() != 0, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Answer>(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeInt(if (status) 1 else 0)
            parcel.writeString(feedback)
        }
    }

    companion object CREATOR : Parcelable.Creator<PageFeedback> {
        override fun createFromParcel(parcel: Parcel): PageFeedback {
            val description = parcel.readString()
            // As in writeToParcel, a 0 means a null list and a 1 means a count and entries follow.
            val hasAnswers = parcel.readInt() != 0
            val answers = if (hasAnswers) {
                val array = mutableListOf<Answer>()
                val count = parcel.readInt()
                repeat(count) {
                    array.add(Answer.createFromParcel(parcel))
                }
                array
            } else {
                null
            }

            return PageFeedback(description, answers)
        }

        override fun newArray(size: Int) = arrayOfNulls<PageFeedback>(size)

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        if (answers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(answers.count())
            answers.forEach {
                // Entries are written back to back with no per-item marker, which works because
                // the element type is a non-null Answer.
                it.writeToParcel(parcel, flags)
            }
        }
    }
}
