/*
 * Models one item of an HR form, which is either a question the user answers (type codes 1 to 10)
 * or a layout marker that opens or closes a category, ends the form or submits it (codes 11 to
 * 14). The item is passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must stay in the same field order. Each nullable field that is not a string is
 * preceded by a 0/1 presence flag. The nested AnswerOption list and SubAnswer are written inline
 * by their own writeToParcel.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable

data class Sub(
    var id: Long,
    var categoryId: Long,
    var answerType: QuestionType?,
    var question: String,
    var description: String,
    var mandatory: Boolean,
    var answerOptions: List<AnswerOption>? = null,
    var multipleAnswersAllowed: Boolean? = null,
    var answer: SubAnswer?,
    var explanation: String?,
    var imageUrl: String?
) : Parcelable {
    /**
     * A null answerType, or a marker type flagged mandatory, gives false, so only real questions
     * can be required.
     */
    fun isMandatoryQuestion(): Boolean {
        return (answerType?.isQuestion() == true) && mandatory
    }

    /**
     * Returns null rather than false when answerType is null, so callers can tell an unknown type
     * from a marker.
     */
    fun isQuestion(): Boolean? {
        return answerType?.isQuestion()
    }

    enum class QuestionType(private val type: Int) {
        Text(1),
        Date(2),
        Number(3),
        Image(4),
        Dropdown(5),
        MultipleChoice(6),
        IBAN(7),
        PhoneNumber(8),
        Email(9),
        File(10),
        StartCategory(11),
        EndCategory(12),
        EndForm(13),
        SubmitForm(14);

        fun getType(): Int {
            return this.type
        }

        /**
         * Codes below 11 are answer kinds, so a new answer type given a code of 11 or more would
         * count as a marker.
         */
        fun isQuestion(): Boolean {
            return type < 11
        }

        companion object {
            /**
             * The lookup map is built once from all constants; fromInt returns null for a null or
             * unknown code, for example fromInt(15).
             */
            private val map = values().associateBy(QuestionType::getType)
            fun fromInt(type: Int?) = map[type]
        }
    }

    /**
     * The enum is restored by name through valueOf, which throws if the name matches no constant.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        if (parcel.readInt() == 0) null else QuestionType.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else mutableListOf<AnswerOption>().apply {
            // The item count comes before the items, just as writeToParcel writes it.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(
                    AnswerOption.CREATOR.createFromParcel(parcel)
                )
            }
        },
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else SubAnswer.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(categoryId)
        if (answerType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(answerType!!.name)
        }
        parcel.writeString(question)
        parcel.writeString(description)
        parcel.writeInt(if (mandatory) 1 else 0)
        if (answerOptions == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(answerOptions!!.size)
            answerOptions!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        // A Boolean? takes two ints: null writes 0, false writes 1 then 0, and true writes 1 then
        // 1.
        if (multipleAnswersAllowed == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (multipleAnswersAllowed!!) 1 else 0)
        }
        if (answer == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            answer!!.writeToParcel(parcel, flags)
        }
        // These strings are written with no flag because writeString accepts null and readString
        // returns it.
        parcel.writeString(explanation)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable finds this object through the CREATOR name.
     */
    companion object CREATOR : Parcelable.Creator<Sub> {
        override fun createFromParcel(parcel: Parcel): Sub {
            return Sub(parcel)
        }

        override fun newArray(size: Int): Array<Sub?> {
            return arrayOfNulls(size)
        }
    }

}
