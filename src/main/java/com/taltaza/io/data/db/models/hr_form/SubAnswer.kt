/*
 * Holds a user's answer to one Sub: text, selected option ids, an uploaded image or file with its
 * name and size, and a date. The Parcel constructor reads the fields in the order writeToParcel
 * writes them. Only the choice list carries a presence flag and a count. hasBeenAnswered decides
 * whether any answer content is present.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class SubAnswer(
    var textAnswer: String?,
    var multipleChoiceAnswers: List<Long>?,
    val imageUrl: String?,
    val lastModified: Date?,
    val fileUrl: String?,
    val fileName: String?,
    val fileSize: String?
) : Parcelable {
    // The dropdown form names the date dateAnswer and leaves the other fields out.
    constructor(textAnswer: String? = null, multipleChoiceAnswers: List<Long>? = null, dateAnswer: Date?) :
        this(textAnswer, multipleChoiceAnswers, null, dateAnswer, null, null, null)

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0)
            null
        else
            mutableListOf<Long>().apply {
                // The count comes first and is followed by that many longs.
                val size = parcel.readInt()
                for (i in 0 until size) {
                    add(parcel.readLong()) 
                }
            },
        parcel.readString(),
        parcel.readSerializable() as Date?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    )

    /**
     * Only text, image URL, file URL and choices are checked. An answer holding just a date, file
     * name or file size gives false, and so do text "" with an empty list.
     */
    fun hasBeenAnswered(): Boolean{
        return !(textAnswer.isNullOrEmpty() && imageUrl.isNullOrEmpty() && fileUrl.isNullOrEmpty() && multipleChoiceAnswers.isNullOrEmpty())
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(textAnswer)
        // A null list and an empty one stay distinct: null writes 0, an empty list writes 1 then
        // 0, and listOf(5, 7) writes 1, 2, 5, 7.
        if (multipleChoiceAnswers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(multipleChoiceAnswers!!.size)
            multipleChoiceAnswers!!.forEach {
                parcel.writeLong(it)
            }
        }
        parcel.writeString(imageUrl)
        parcel.writeSerializable(lastModified)
        parcel.writeString(fileUrl)
        parcel.writeString(fileName)
        parcel.writeString(fileSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubAnswer> {
        override fun createFromParcel(parcel: Parcel): SubAnswer {
            return SubAnswer(parcel)
        }

        override fun newArray(size: Int): Array<SubAnswer?> {
            return arrayOfNulls(size)
        }
    }

}
