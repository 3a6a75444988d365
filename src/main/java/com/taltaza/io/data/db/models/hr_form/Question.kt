/*
 * Represents one entry of an HR form as a Parcelable so it can travel between Android components.
 * The primary constructor holds every field. A secondary constructor builds the non-question
 * pages, and the Parcel constructor reads back exactly what writeToParcel writes. Each nullable
 * field is written as a 0/1 presence flag, followed by its value only when the flag is 1, so the
 * read order must match the write order field for field. QuestionType tells answerable types apart
 * from category and form markers by their numeric code.
 */
package com.taltaza.io.data.db.models.hr_form

import android.os.Parcel
import android.os.Parcelable

data class Question(
    var id: Long,
    var categoryId: Long,
    var answerType: QuestionType?,
    val isGroup: Boolean?,
    var question: String,
    var description: String,
    var mandatory: Boolean,
    var answerOptions: List<AnswerOption>? = null,
    var multipleAnswersAllowed: Boolean? = null,
    var answer: Answer?,
    var explanation: String?,
    var imageUrl: String?,
    var subQuestion: Sub?,
    var subAnswer: String?,
    var sequence: Int,
    var groupQuestions: MutableList<GroupQuestion>?,
) : Parcelable{

    // Category start and end pages and the submit page carry only a type and the category's texts.
    constructor(answerType: QuestionType?, categoryId: Long = 0, question: String = "", description: String = "") :
        this(0, categoryId, answerType, null, question, description, false, null, null, null, null, null, null, null, 0, null)

    /**
     * Reads fields in the same order writeToParcel writes them. For each flagged field it reads an
     * int first, and zero means null with nothing more to read. Lists read a size and then that
     * many elements. explanation, imageUrl and subAnswer carry no flag and rely on Parcel's own
     * null string handling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt().let { if (it == 0) null else QuestionType.valueOf(parcel.readString()!!) },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt().let { if (it == 0) null else MutableList(parcel.readInt()) { AnswerOption.CREATOR.createFromParcel(parcel) } },
        parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
        parcel.readInt().let { if (it == 0) null else Answer.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else Sub.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else MutableList(parcel.readInt()) { GroupQuestion.CREATOR.createFromParcel(parcel) } }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(categoryId)
        // The type is stored by enum name and rebuilt with valueOf, so the written name must match
        // a constant exactly.
        parcel.writeInt(if (answerType == null) 0 else 1)
        answerType?.name?.let {
            parcel.writeString(
                it
            )
        }
        parcel.writeInt(if (isGroup == null) 0 else 1)
        if (isGroup != null) {
            // The presence flag already went before it, so only 1 or 0 follows.
            parcel.writeInt(if (isGroup) 1 else 0)
        }
        parcel.writeString(question)
        parcel.writeString(description)
        parcel.writeInt(if (mandatory) 1 else 0)
        parcel.writeInt(if (answerOptions == null) 0 else 1)
        answerOptions?.let {
            parcel.writeInt(it.size)
            for (option in it) {
                option.writeToParcel(parcel, flags)
            }
        }
        parcel.writeInt(if (multipleAnswersAllowed == null) 0 else 1)
        if (multipleAnswersAllowed != null) {
            // multipleAnswersAllowed is a var, so Kotlin cannot smart cast it after the null
            // check, hence the !!.
            parcel.writeInt(if (multipleAnswersAllowed!!) 1 else 0)
        }
        parcel.writeInt(if (answer == null) 0 else 1)
        // Nested objects write themselves, and their CREATOR must read the same layout back.
        answer?.writeToParcel(parcel, flags)
        parcel.writeString(explanation)
        parcel.writeString(imageUrl)
        parcel.writeInt(if (subQuestion == null) 0 else 1)
        subQuestion?.writeToParcel(parcel, flags)
        parcel.writeString(subAnswer)
        parcel.writeInt(sequence)
        parcel.writeInt(if (groupQuestions == null) 0 else 1)
        groupQuestions?.let {
            parcel.writeInt(it.size)
            for (question in it) {
                question.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null answerType gives false, and so do marker types such as StartCategory(11), even when
     * mandatory is true.
     */
    fun isMandatoryQuestion(): Boolean {
        return answerType?.isQuestion() == true && mandatory
    }

    /**
     * Unlike isMandatoryQuestion, this returns null rather than false when answerType is null.
     */
    val isQuestion: Boolean? get() {
        return answerType?.isQuestion()
    }

    /**
     * Returns the stored value as is, so callers must handle null separately from false.
     */
    fun isGroupQuestionHave(): Boolean? {
        return isGroup
    }

    val isSubQuestionHave: Boolean get() {
        return subQuestion != null
    }

    enum class QuestionType(val type: Int) {
        None(-1),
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
        SubmitForm(14)
        ;

        fun isQuestion(): Boolean {
            // Any code below 11 counts, including None(-1). For example, File(10) gives true and
            // StartCategory(11) gives false.
            return type < 11
        }

        companion object {
            /**
             * Each type has its own code, so fromInt(11) returns StartCategory and fromInt(12)
             * returns EndCategory. Unknown or null input returns null.
             */
            private val map = QuestionType.values().associateBy(QuestionType::type)
            fun fromInt(type: Int?) = map[type]
        }
    }

    /**
     * Parcelable finds the creator through this companion, which is named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Question> {
        override fun createFromParcel(parcel: Parcel): Question {
            return Question(parcel)
        }

        override fun newArray(size: Int): Array<Question?> {
            return arrayOfNulls(size)
        }
    }
}
