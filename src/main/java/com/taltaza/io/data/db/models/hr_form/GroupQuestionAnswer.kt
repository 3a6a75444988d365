/*
 * Holds the user's answer to one form question: free text, the ids of the selected options, an
 * image URL, or file details with a modification date. Parcelling writes each field in a fixed
 * order, with a presence flag and a count before the id list. createFromParcel reads the fields
 * back in the same sequence, so the two methods must change together.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class GroupQuestionAnswer(
    var textAnswer: String?,
    var multipleChoiceAnswers: List<Long>?,
    val imageUrl: String?,
    val lastModified: Date?,
    val fileUrl: String?,
    val fileName: String?,
    val fileSize: String?
): Parcelable {
    /**
     * Counts as answered if any of text, image URL, file URL or selection is non-empty. fileName,
     * fileSize and lastModified on their own do not count. For example, an empty text and an empty
     * list return false.
     */
    fun hasBeenAnswered(): Boolean =
        !(textAnswer.isNullOrEmpty() && imageUrl.isNullOrEmpty() && fileUrl.isNullOrEmpty() && multipleChoiceAnswers.isNullOrEmpty())

    companion object CREATOR : Parcelable.Creator<GroupQuestionAnswer> {
        override fun createFromParcel(parcel: Parcel): GroupQuestionAnswer {
            val textAnswer = parcel.readString()
            // A flag of 0 restores null, which stays distinct from an empty list, since an empty
            // list is written as flag 1 and count 0.
            val multipleChoiceAnswers: ArrayList<Long>? = if (parcel.readInt() == 0) null else {
                ArrayList<Long>().apply {
                    repeat(parcel.readInt()) {
                        add(parcel.readLong())
                    }
                }
            }
            val imageUrl = parcel.readString()
            // The Date goes through Java serialization, and a null written on the other side comes
            // back as null through the nullable cast.
            val lastModified = parcel.readSerializable() as Date?
            val fileUrl = parcel.readString()
            val fileName = parcel.readString()
            val fileSize = parcel.readString()

            return GroupQuestionAnswer(
                textAnswer,
                multipleChoiceAnswers,
                imageUrl,
                lastModified,
                fileUrl,
                fileName,
                fileSize
            )
        }

        override fun newArray(size: Int): Array<GroupQuestionAnswer?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(textAnswer)
        when (val multipleChoiceAnswers = multipleChoiceAnswers) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(multipleChoiceAnswers.size)
                // The ids follow the count as raw longs, and the reader repeats readLong exactly
                // that many times.
                multipleChoiceAnswers.forEach { parcel.writeLong(it) }
            }
        }
        parcel.writeString(imageUrl)
        parcel.writeSerializable(lastModified)
        parcel.writeString(fileUrl)
        parcel.writeString(fileName)
        parcel.writeString(fileSize)
    }
}
