/*
 * Holds one answer to an HR form question and carries it between screens as a Parcelable. The
 * secondary constructors map the names the screens use onto the primary constructor, and the date
 * always goes into lastModified. writeToParcel and CREATOR.createFromParcel work as a pair: the
 * choices go out as a presence flag, then a size, then each id, and the date goes through Java
 * serialization. Any change to one side needs the same change to the other.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Answer(
    var textAnswer: String?,
    var multipleChoiceAnswers: List<Long>?,
    val imageUrl: String?,
    val lastModified: Date?,
    val fileUrl: String?,
    val fileName: String?,
    val fileSize: String?
) : Parcelable {

    // The form screens name the text answer, the date and the chosen options differently.
    constructor(
        answerText: String?,
        date: Date?,
        fileName: String?,
        imageUrl: String?,
        fileUrl: String?,
        fileSize: String?,
        option: List<Long>?
    ) : this(answerText, option, imageUrl, date, fileUrl, fileName, fileSize)

    /**
     * Builds an answer with no image or file, keeping the date in lastModified.
     */
    constructor(textAnswer: String? = null, multipleChoiceAnswers: List<Long>? = null, dateAnswer: Date?) :
        this(textAnswer, multipleChoiceAnswers, null, dateAnswer, null, null, null)

    /**
     * Only text, image, file and choices count; an empty string or list counts as unanswered.
     */
    fun hasBeenAnswered(): Boolean =
        !(textAnswer.isNullOrEmpty() && imageUrl.isNullOrEmpty() && fileUrl.isNullOrEmpty() && multipleChoiceAnswers.isNullOrEmpty())

    companion object CREATOR : Parcelable.Creator<Answer> {
        // Fields are read in the same order writeToParcel writes them.
        override fun createFromParcel(parcel: Parcel): Answer {
            val textAnswer = parcel.readString()
            // A leading 0 stands for a null list, so null and empty lists stay apart: an empty
            // list comes back from flag 1 and size 0.
            val multipleChoiceAnswers: ArrayList<Long>? = if (parcel.readInt() == 0) null else {
                ArrayList<Long>().apply {
                    repeat(parcel.readInt()) {
                        add(parcel.readLong())
                    }
                }
            }
            val imageUrl = parcel.readString()
            // The date comes back as a serialized object, and a null written by writeSerializable
            // comes back as null.
            val lastModified = parcel.readSerializable() as Date?
            val fileUrl = parcel.readString()
            val fileName = parcel.readString()
            val fileSize = parcel.readString()

            return Answer(
                textAnswer,
                multipleChoiceAnswers,
                imageUrl,
                lastModified,
                fileUrl,
                fileName,
                fileSize
            )
        }

        override fun newArray(size: Int): Array<Answer?> = arrayOfNulls(size)
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(textAnswer)
        // The local copy lets the smart cast hold, since the property is a var.
        when (val multipleChoiceAnswers = multipleChoiceAnswers) {
            null -> parcel.writeInt(0)
            else -> {
                // Example: choices [5, 9] are written as 1, 2, 5, 9, and a null list as a single
                // 0.
                parcel.writeInt(1)
                parcel.writeInt(multipleChoiceAnswers.size)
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
