/*
 * Models one entry of a form: either an answerable question or, depending on its answer type, a
 * marker for the start or end of a category, the end of the form, or submission. It may also carry
 * answer options and the user's current answer. The class implements Parcelable by hand.
 * writeToParcel writes the fields in a fixed order, with an int flag (0 or 1) before each nullable
 * object, and the CREATOR reads them back in exactly the same order. Nested AnswerOption and
 * GroupQuestionAnswer values are written inline through their own writeToParcel and read back
 * through their own CREATOR.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable

data class GroupQuestion(
    var id: Long,
    var categoryId: Long,
    var answerType: QuestionType?,
    var question: String,
    var description: String,
    var mandatory: Boolean,
    var answerOptions: List<AnswerOption>? = null,
    var multipleAnswersAllowed: Boolean? = null,
    var answer: GroupQuestionAnswer?,
    var explanation: String?,
    var imageUrl: String?
): Parcelable {
    /**
     * Returns false whenever answerType is null, because null == true is false, even if mandatory
     * is set.
     */
    fun isMandatoryQuestion() = answerType?.isQuestion() == true && mandatory

    /**
     * Returns a nullable Boolean: null when answerType is null, so callers must handle null as
     * well as false.
     */
    fun isQuestion() = answerType?.isQuestion()

    enum class QuestionType(val type: Int) {
        Text(1), Date(2), Number(3), Image(4), Dropdown(5), MultipleChoice(6), IBAN(7), PhoneNumber(8),
        Email(9), File(10), StartCategory(11), EndCategory(12), EndForm(13), SubmitForm(14);

        // Codes 11 to 14 are structural markers, not answerable entries. For example,
        // StartCategory(11) gives false and PhoneNumber(8) gives true.
        fun isQuestion(): Boolean = type < 11

        companion object {
            private val map = QuestionType.values().associateBy(QuestionType::type)

            /**
             * A null argument and an unknown code such as 0 or 15 both return null instead of
             * throwing.
             */
            fun fromInt(type: Int?) = type?.let { map[it] }
        }
    }

    companion object CREATOR : Parcelable.Creator<GroupQuestion> {
        override fun createFromParcel(parcel: Parcel): GroupQuestion {
            val id: Long = parcel.readLong()
            val categoryId: Long = parcel.readLong()
            // The type is stored as the constant's name, not its numeric code, so renaming a
            // constant breaks reading parcels that hold the old name. valueOf throws if the name
            // does not match any constant.
            val answerType = if (parcel.readInt() == 0) null else QuestionType.valueOf(parcel.readString()!!)
            val question: String = parcel.readString()!!
            val description: String = parcel.readString()!!
            val mandatory: Boolean = parcel.readInt() != 0
            // Reads a presence flag, then a count, then each option in its own parcel layout.
            val answerOptions: ArrayList<AnswerOption>? = if (parcel.readInt() == 0) null
                else ArrayList<AnswerOption>().apply {
                    repeat(parcel.readInt()) {
                        add(AnswerOption.CREATOR.createFromParcel(parcel))
                    }
                }
            // Reads two ints: the presence flag, then the Boolean value as 0 or 1.
            val multipleAnswersAllowed = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val answer = if (parcel.readInt() == 0) null
                else GroupQuestionAnswer.CREATOR.createFromParcel(parcel)
            // Both fields were written with writeString, which accepts null, so no presence flag
            // precedes them.
            val explanation = parcel.readString()
            val imageUrl = parcel.readString()

            return GroupQuestion(
                id,
                categoryId,
                answerType,
                question,
                description,
                mandatory,
                answerOptions,
                multipleAnswersAllowed,
                answer,
                explanation,
                imageUrl
            )
        }

        override fun newArray(size: Int): Array<GroupQuestion?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(categoryId)
        // Assigning the mutable property to a local val allows a smart cast. Every later field is
        // read by position, so any change to this order must be mirrored in createFromParcel, or
        // all subsequent reads shift.
        when (val answerType = answerType) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeString(answerType.name)
            }
        }
        parcel.writeString(question)
        parcel.writeString(description)
        parcel.writeInt(if (mandatory) 1 else 0)
        when (val answerOptions = answerOptions) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(answerOptions.size)
                // Options are written back to back with no per-item flag, which matches the
                // non-null element type.
                answerOptions.forEach { it.writeToParcel(parcel, flags) }
            }
        }
        when (val multipleAnswersAllowed = multipleAnswersAllowed) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(if (multipleAnswersAllowed) 1 else 0)
            }
        }
        when (val answer = answer) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                answer.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(explanation)
        parcel.writeString(imageUrl)
    }
}
