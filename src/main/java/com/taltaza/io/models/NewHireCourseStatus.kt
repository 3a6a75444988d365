/*
 * Models a new hire's progress through one course as Parcelable records that Moshi reads from
 * JSON, with nested essay and Likert-scale answers. The @Json names map snake_case keys onto the
 * properties. Course status arrives as an integer code, and CourseStatusTypeAdapter converts it
 * both ways through the enum's lookup table.
 */
package com.taltaza.io.models

import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
data class NewHireCourseStatus(
    val id: Long,
    val name: String?,
    val status: CourseStatusEnum?,
    val progress: Int?,
    val score: Int?,
    @Json(name = "achieved_score") val achievedScore: Int?,
    @Json(name = "total_score") val totalScore: Int?,
    @Json(name = "image_url")val image: String?,
    val checklists: ChecklistResponse?,
    var essays: List<Essay>?,
    @Json(name = "likert_scales") val likertScales: List<LikertScale>?
) : Parcelable {

    enum class CourseStatusEnum(val status: Int) {
        NotStarted(1),
        InProgress(2),
        Finished(3),
        Locked(4);

        companion object {
            /**
             * Built once from each constant's code, so a lookup such as 3 gives Finished.
             */
            private val map = values().associateBy(CourseStatusEnum::status)

            /**
             * Returns null for codes with no constant, such as 0 or 5.
             */
            fun fromInt(status: Int) = map[status]
        }
    }

    @Parcelize
    data class Essay(
        val question: String?,
        val answer: String?,
        val image: String?,
        @Json(name = "essay_type")val essayType: Int?,
        @Json(name = "chapter_title") val chapterTitle: String?,
        @Json(name = "story_title") val storyTitle: String?,
        @Json(name = "answered_on") val answeredOn: Date?
    ) : Parcelable

    @Parcelize
    data class LikertScale(
        @Json(name = "page_title") val pageTitle: String?,
        @Json(name = "chapter_title") val chapterTitle: String?,
        @Json(name = "story_title") val storyTitle: String?,
        @Json(name = "likert_answers") val likertAnswers: List<likertAnswer>?
    ) : Parcelable

    @Parcelize
    data class likertAnswer(
        val question: String?,
        val answer :Int
    ) : Parcelable

    class CourseStatusTypeAdapter {
        /**
         * An unknown code becomes a null status rather than a parse failure, which the nullable
         * status property allows.
         */
        @FromJson
        fun fromJson(value: Int) = CourseStatusEnum.fromInt(value)

        /**
         * Writes the numeric code, so Locked is written as 4.
         */
        @ToJson
        fun toJson(status: CourseStatusEnum): Int = status.status
    }

}
