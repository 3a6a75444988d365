/*
 * Models one answer to an HR form question, filled from JSON by Moshi through the @Json names and
 * passed between Android components as a hand-written Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order. The nullable id and
 * the choice list are each preceded by an int presence flag.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import java.util.Date

@SuppressLint("ParcelCreator")
data class HrFormAnswer(
    @Json(name = "question_id")
    val questionId: Long?,
    @Json(name = "text_answer")
    val textAnswer: String?,
    @Json(name = "multiple_choice_answer")
    val multipleChoiceAnswer: List<Long>?,
    @Json(name = "image_url")
    val imageUrl: String?,
    @Json(name = "answer_last_modified")
    val answerLastModified: Date?,
    @Json(name = "file_url")
    val fileUrl: String?,
    @Json(name = "file_name")
    val fileName: String?,
    @Json(name = "file_size")
    val fileSize: String?
) : Parcelable {

    // Answers sent to the backend are built with these names and carry no modification date.
    constructor(
        questionId: Long?,
        question: String?,
        multipleChoiceAnswers: List<Long>?,
        imageUrl: String?,
        fileUrl: String?,
        fileName: String?,
        fileSize: String?
    ) : this(questionId, question, multipleChoiceAnswers, imageUrl, null, fileUrl, fileName, fileSize)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True only when text, choices and image are all null or empty; the file fields are not
     * checked, so an answer holding only a file still counts as empty.
     */
    val isEmpty: Boolean
        get() = textAnswer.isNullOrEmpty() && multipleChoiceAnswer.isNullOrEmpty() && imageUrl.isNullOrEmpty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag comes before the id, so 42 is written as 1 then 42 and null as a single
        // 0; createFromParcel tests the same flag.
        if (questionId == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(questionId)
        }
        parcel.writeString(textAnswer)
        // The list is written as flag, count, then each id, so [3, 7] becomes 1, 2, 3, 7; an empty
        // list writes 1, 0 and reads back as an empty list, not as null.
        if (multipleChoiceAnswer == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(multipleChoiceAnswer.size)
            for (answerId in multipleChoiceAnswer)
                parcel.writeLong(answerId)
        }
        parcel.writeString(imageUrl)
        // The date goes through Java serialization and is cast back to Date? on read, so null
        // round-trips as null.
        parcel.writeSerializable(answerLastModified)
        parcel.writeString(fileUrl)
        parcel.writeString(fileName)
        parcel.writeString(fileSize)
    }

    companion object CREATOR : Parcelable.Creator<HrFormAnswer> {
        override fun createFromParcel(parcel: Parcel): HrFormAnswer {
            // The arguments are read in writeToParcel's order, and List reads its size before its
            // element lambda runs, so the count is taken before the ids.
            return HrFormAnswer(
                if (parcel.readInt() == 0) null
                else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null
                else List(parcel.readInt()) { parcel.readLong() },
                parcel.readString(),
                parcel.readSerializable() as Date?,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<HrFormAnswer?> {
            return arrayOfNulls(size)
        }
    }
}
