/*
 * Models one form question that Moshi reads from JSON, using the @Json names for snake_case keys
 * and QuestionTypeAdapter to turn the integer answer_type into a QuestionType. The class parcels
 * itself by hand: writeToParcel writes the fields in a fixed order and CREATOR.createFromParcel
 * reads them back in that same order, so any added, removed or reordered field must change both
 * together. Questions nest, because groupQuestions and hrSubQuestion (through its question) hold
 * further HrFormQuestion values that are written and read recursively in the same stream.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson

@SuppressLint("ParcelCreator")
data class HrFormQuestion(
    val id: Long,
    val question: String?,
    @Json(name = "answer_type")
    val type: QuestionType?,
    @Json(name = "is_group")
    val isGroup: Boolean?,
    @Json(name = "group_order_id")
    val groupOrderId: Long?,
    @Json(name = "group_questions")
    val groupQuestions: List<HrFormQuestion>?,
    val description: String?,
    val mandatory: Boolean?,
    @Json(name = "explanation")
    val explanation: String?,
    @Json(name = "image_url")
    val imageUrl: String?,
    @Json(name = "answer_options")
    val answerOptions: List<HrAnswerOption>?,
    @Json(name = "multiple_answers_allowed")
    val multipleAnswersAllowed: Boolean?,
    val answer: HrFormAnswer?,
    @Json(name = "sub_question")
    val hrSubQuestion: HrSubQuestion?,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(question)
        // Each nullable non-string field is preceded by an int flag, 0 for null and 1 for present,
        // which createFromParcel checks before reading the value; the type itself is stored by
        // constant name and restored with valueOf.
        if (type == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeString(type.name)
        }
        if (isGroup == null) out.writeInt(0);else {
            out.writeInt(1)
            // Booleans are stored as ints, 1 for true and 0 for false, and are read back as true
            // for any nonzero value.
            out.writeInt(if (isGroup) 1 else 0)
        }
        if (groupOrderId == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeLong(groupOrderId)
        }
        // Lists are written as the flag, then the size, then each element inline; two group
        // questions give 1, 2 and then both questions' fields in turn.
        if (groupQuestions == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeInt(groupQuestions.size)
            groupQuestions.forEach { it.writeToParcel(out, flags) }
        }
        out.writeString(description)
        if (mandatory == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeInt(if (mandatory) 1 else 0)
        }
        out.writeString(explanation)
        out.writeString(imageUrl)
        if (answerOptions == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeInt(answerOptions.size)
            answerOptions.forEach{it.writeToParcel(out, flags)}
        }
        if (multipleAnswersAllowed == null) out.writeInt(0);else {
            out.writeInt(1)
            out.writeInt(if (multipleAnswersAllowed) 1 else 0)
        }

        if (answer == null) out.writeInt(0);else {
            out.writeInt(1)
            answer.writeToParcel(out, flags)
        }
        if (hrSubQuestion == null) out.writeInt(0);else {
            out.writeInt(1)
            hrSubQuestion.writeToParcel(out, flags)
        }
    }

    /**
     * Each answer type carries the integer code used in JSON, and the codes 1 to 13 are distinct.
     */
    enum class QuestionType(val type: Int) {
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
        EndForm(13);

        companion object {
            private val map = values().associateBy { it.type }
            /**
             * Looks up the constant by code and returns null when no constant has that code.
             */
            infix fun fromInt(type: Int) = map[type]
        }
    }

    class QuestionTypeAdapter {
        @FromJson
        fun fromJson(value: Int): QuestionType {
            // An unknown code such as 99 makes fromInt return null, so the question falls back to
            // Text instead of failing the parse.
            return QuestionType fromInt value ?: QuestionType.Text
        }

        /**
         * Writes the integer code rather than the constant name, matching what fromJson reads.
         */
        @ToJson
        fun toJson(type: QuestionType) = type.type
    }

    companion object {

        @JvmField
        val CREATOR: Creator<HrFormQuestion> = object : Creator<HrFormQuestion> {
            // Named arguments are evaluated top to bottom as written, which gives the read order
            // that must match writeToParcel.
            override fun createFromParcel(`in`: Parcel): HrFormQuestion {
                return HrFormQuestion(
                    id = `in`.readLong(),
                    question = `in`.readString(),
                    type = if (`in`.readInt() == 0) null else QuestionType.valueOf(
                        `in`.readString()!!
                    ),
                    isGroup = if (`in`.readInt() == 0) null else `in`.readInt() != 0,
                    groupOrderId = if (`in`.readInt() == 0) null else `in`.readLong(),
                    groupQuestions = if (`in`.readInt() == 0) null else {
                        val size = `in`.readInt()
                        ArrayList<HrFormQuestion>(size).also {
                            // Calls this same createFromParcel for each nested question, so group
                            // questions of any depth are rebuilt from the stream.
                            repeat(size) { i ->
                                it.add(createFromParcel(`in`))
                            }
                        }
                    },
                    description = `in`.readString(),
                    mandatory = if (`in`.readInt() == 0) null else `in`.readInt() != 0,
                    explanation = `in`.readString(),
                    imageUrl = `in`.readString(),
                    answerOptions = if (`in`.readInt() ==0) null else {
                        val size = `in`.readInt()
                        ArrayList<HrAnswerOption>(size).also {
                            repeat(size) { i ->
                                it.add(HrAnswerOption.CREATOR.createFromParcel(`in`))
                            }
                        }
                    },
                    multipleAnswersAllowed = if (`in`.readInt() == 0) null else `in`.readInt() != 0,
                    answer = if (`in`.readInt() ==0) null else HrFormAnswer.CREATOR.createFromParcel(`in`),
                    hrSubQuestion = if (`in`.readInt() == 0) null else HrSubQuestion.CREATOR.createFromParcel(`in`)
                )
            }

            override fun newArray(size: Int): Array<HrFormQuestion?> {
                return arrayOfNulls(size)
            }
        }
    }
}
