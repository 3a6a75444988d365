/*
 * Converts Room column values to and from types SQLite can store: question-type enums to their Int
 * codes, lists and question objects to JSON text through Moshi, and Date to epoch milliseconds.
 * Room picks each converter by its parameter and return types, not its name, which is why three
 * overloads can share the name fromEnum. Most list writers turn null or empty lists into "[]", and
 * readers turn null or empty strings into empty lists, so a stored null list comes back empty;
 * group questions are the exception. A new Moshi instance is built on every call.
 */
package com.taltaza.io.data.db

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.taltaza.io.data.db.models.hr_form.AnswerOption
import com.taltaza.io.data.db.models.hr_form.GroupQuestion
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Sub
import com.taltaza.io.models.GroupItem
import java.util.Date

class Converters {
    @TypeConverter
    fun fromEnum(type: Question.QuestionType): Int {
        return type.type
    }

    /**
     * A code that QuestionType.fromInt does not map falls back to Text instead of null, so a row
     * with an unknown stored code still loads; the GroupQuestion and Sub readers below repeat this
     * pattern.
     */
    @TypeConverter
    fun fromInt(value: Int): Question.QuestionType {
        return Question.QuestionType.fromInt(value) ?: Question.QuestionType.Text
    }


    @TypeConverter
    fun fromEnum(type: GroupQuestion.QuestionType): Int {
        return type.type
    }

    @TypeConverter
    fun fromIntGroupQuestion(value: Int): GroupQuestion.QuestionType {
        return GroupQuestion.QuestionType.fromInt(value) ?: GroupQuestion.QuestionType.Text
    }


    @TypeConverter
    fun fromEnum(type: Sub.QuestionType): Int {
        return type.getType()
    }

    @TypeConverter
    fun fromIntSub(value: Int): Sub.QuestionType {
        return Sub.QuestionType.fromInt(value) ?: Sub.QuestionType.Text
    }

    @TypeConverter
    fun fromList(list: List<GroupItem>): String {
        // An empty list short-circuits to the literal "[]", which is the same text Moshi would
        // write, and fromString reads it back as an empty list.
        if (list.isEmpty()) return "[]"
        return Moshi.Builder()
            .build()
            .adapter<List<GroupItem>>(
                Types.newParameterizedType(List::class.java, GroupItem::class.java)
            ).toJson(list)
    }

    @TypeConverter
    fun fromString(value: String): List<GroupItem> {
        if (value.isEmpty()) return emptyList()
        // Malformed JSON makes Moshi's fromJson throw rather than return null; the elvis fallback
        // only covers a JSON null literal.
        return Moshi.Builder()
            .build()
            .adapter<List<GroupItem>>(
                Types.newParameterizedType(List::class.java, GroupItem::class.java)
            ).fromJson(value) ?: emptyList()
    }


    @TypeConverter
    fun fromListToString(list: List<String>?): String {
        // Null and empty both store "[]", so fromStringToList reads a null list back as an empty
        // list, not null: null becomes "[]", which becomes emptyList().
        if (list.isNullOrEmpty()) return "[]"

        return Moshi.Builder()
            .build()
            .adapter<List<String>>(
                Types.newParameterizedType(List::class.java, String::class.java)
            ).toJson(list)
    }

    @TypeConverter
    fun fromListAnswerOptionToString(list: List<AnswerOption>?): String {
        if (list.isNullOrEmpty()) return "[]"

        return Moshi.Builder()
            .build()
            .adapter<List<AnswerOption>>(
                Types.newParameterizedType(List::class.java, AnswerOption::class.java)
            ).toJson(list)
    }


    @TypeConverter
    fun fromListOfLongsToString(list: List<Long>?): String {
        if (list.isNullOrEmpty()) return "[]"

        // javaObjectType gives the boxed java.lang.Long, because a parameterized List type needs a
        // class rather than primitive long; for example, [3, 7] is written as "[3,7]" and read
        // back as the same list.
        return Moshi.Builder()
            .build()
            .adapter<List<Long>>(
                Types.newParameterizedType(List::class.java, Long::class.javaObjectType)
            ).toJson(list)
    }


    @TypeConverter
    fun fromStringToListAnswerOption(value: String?): List<AnswerOption> {
        if (value.isNullOrEmpty()) return emptyList()

        return Moshi.Builder()
            .build()
            .adapter<List<AnswerOption>>(
                Types.newParameterizedType(List::class.java, AnswerOption::class.java)
            ).fromJson(value) ?: emptyList()
    }


    @TypeConverter
    fun fromStringToList(value: String?): List<String> {
        if (value.isNullOrEmpty()) return emptyList()

        return Moshi.Builder()
            .build()
            .adapter<List<String>>(
                Types.newParameterizedType(List::class.java, String::class.java)
            ).fromJson(value) ?: emptyList()
    }

    @TypeConverter
    fun fromStringToListOfLongs(value: String?): List<Long> {
        if (value.isNullOrEmpty()) return emptyList()

        return Moshi.Builder()
            .build()
            .adapter<List<Long>>(
                Types.newParameterizedType(List::class.java, Long::class.javaObjectType)
            ).fromJson(value) ?: emptyList()
    }

    @TypeConverter
    fun fromQuestionToString(list: Question?): String {
        // A null question is stored as an empty string, which toStringToQuestion turns into a
        // placeholder rather than null.
        if (list == null) return ""

        return Moshi.Builder()
            .build()
            .adapter<Question>(Question::class.java)
            .toJson(list)
    }

    @TypeConverter
    fun toStringToQuestion(list: String?): Question {
        // Empty or null text yields a placeholder question with zero ids, type SubmitForm, empty
        // strings and null optional fields, so this reader never returns null; the same
        // placeholder covers a JSON null literal.
        if (list.isNullOrEmpty()) return Question(
            0L, 0L, Question.QuestionType.SubmitForm, false, "", "", false,
            null, null, null, null, null, null, "", 0, null
        )

        return Moshi.Builder()
            .build()
            .adapter<Question>(Question::class.java)
            .fromJson(list) ?: Question(
            0L, 0L, Question.QuestionType.SubmitForm, false, "", "", false,
            null, null, null, null, null, null, "", 0, null
        )
    }


    @TypeConverter
    fun fromGroupQuestionToString(list: List<GroupQuestion>?): String? {
        // Unlike the other list writers, this one stores null as "" and an empty list as "[]", so
        // toStringToGroupQuestion gives back null for null and an empty list for an empty list.
        if (list == null) return ""

        // Only the group-question converters register the null-safe RFC 3339 date adapter and the
        // reflective Kotlin adapter factory, so any Date values inside the list are written as RFC
        // 3339 text; the reader must build Moshi the same way to parse them back.
        return Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter<List<GroupQuestion>>(
                Types.newParameterizedType(
                    List::class.java,
                    GroupQuestion::class.java
                )
            ).toJson(list)
    }

    @TypeConverter
    fun toStringToGroupQuestion(list: String?): List<GroupQuestion>? {
        if (list.isNullOrEmpty()) return null

        return Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter<List<GroupQuestion>>(
                Types.newParameterizedType(
                    List::class.java,
                    GroupQuestion::class.java
                )
            ).fromJson(list)
    }

    /**
     * date converters
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // Converts epoch milliseconds in both directions, and null passes through as null; for
        // example, 1000L becomes a Date one second after the epoch, and dateToTimestamp turns that
        // Date back into 1000.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

}
