/*
 * Room type converters that store a Question as Moshi JSON text and a Date as epoch milliseconds.
 */
package com.taltaza.io.data.db.models

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.taltaza.io.data.db.models.hr_form.Question
import java.util.Date

class QuestionConverter {

    @TypeConverter
    fun fromQuestionToString(list: Question?): String {
        // A null Question is written as an empty string, which toStringToQuestion turns back into
        // null.
        return if (list == null) {
            ""
        } else {
            val adapter = Moshi.Builder().build().adapter(Question::class.java)
            adapter.toJson(list)
        }
    }

    @TypeConverter
    fun toStringToQuestion(list: String?): Question? {
        return if (list == null || list.isEmpty()) {
            null
        } else {
            val adapter = Moshi.Builder().build().adapter(Question::class.java)
            adapter.fromJson(list)
        }
    }

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // Null passes through both Date converters unchanged; 1000 becomes a Date one second after
        // the epoch.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

}
