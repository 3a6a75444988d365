/*
 * Defines a page as it comes from JSON through Moshi and as it is written to Parcels. Page holds
 * the fields every page shares, PageType and PageTypeAdapter map the numeric type in JSON,
 * PageData holds type-specific content with its nested option classes, and PreviousAnswer carries
 * an earlier answer. Top-level helpers go around it: fixPageWithNullAnswer replaces a null answer
 * with an empty one, isDraft reads the status text, and pageAnswerState and getPageAnswerState
 * give a property form and a Java-callable form of the page's answer state.
 */
package com.taltaza.io.models

import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import kotlinx.parcelize.Parcelize

// Patching Page with null answer
fun fixPageWithNullAnswer(page: Page): Page {
    // Builds a new Page instead of assigning the var answer, so the page passed in is left as it
    // was and every other field keeps the same reference. A non-null answer is kept. For a null
    // answer the nine nulls resolve to the primary constructor, because its List and Map
    // parameters are more specific than Any?, so every field of the result is null.
    return Page(
        id = page.id,
        title = page.title,
        description = page.description,
        info = page.info,
        score = page.score,
        type = page.type,
        data = page.data,
        sequence = page.sequence,
        status = page.status,
        isFavorite = page.isFavorite,
        answer = page.answer ?: Page.PreviousAnswer(null, null, null, null, null, null, null, null, null),
        glossaryTags = page.glossaryTags,
        directLink = page.directLink,
        userLeaderboardScore = page.userLeaderboardScore
    )
}

// Case-insensitive check for the "Draft" status
fun Page.isDraft(): Boolean = status?.equals("Draft", true) ?: false

/**
 * A page as the backend sends it. The type decides which fragment shows it; data holds the
 * type-specific content and answer holds what the user answered before.
 */
@Parcelize
data class Page(
    val id: Long,
    val title: String?,
    val description: String?,
    val info: String?,
    val score: Int?,
    val type: PageType,
    val data: PageData?,
    val sequence: Int,
    val status: String?,
    @Json(name = "is_favorite") val isFavorite: Boolean?,
    var answer: PreviousAnswer?,
    @Json(name = "glossary_tags") val glossaryTags: GlossaryTags?,
    @Json(name = "direct_link") val directLink: DirectLink?,
    @Json(name = "user_leaderboard_score") val userLeaderboardScore: Int?
) : Parcelable {

    // The JSON value is the type number, not the ordinal.
    enum class PageType(val type: Int) {
        /**
         * The numbers run from 1 to 18 without gaps. Each one must be unique, because associateBy
         * keeps only the last entry for a repeated key, and the earlier type could then never be
         * read.
         */
        Text(1),
        Image(2),
        ImageText(3),
        Video(4),
        MultipleChoice(5),
        MultipleChoiceImage(6),
        Essay(7),
        PhotoEssay(8),
        Likert(9),
        Ranking(10),
        OrderImage(11),
        OrderVideo(12),
        Assign(13),
        InfoSpots(14),
        Embed(15),
        Social(16),
        Score(17),
        Record(18);

        companion object {
            /**
             * Built once, when the companion is first used, and keyed by the JSON number.
             */
            private val map = PageType.values().associateBy(PageType::type)

            /**
             * Returns null for a number with no entry. For example, fromInt(5) gives
             * MultipleChoice, while fromInt(0) and fromInt(19) give null.
             */
            fun fromInt(type: Int) = map[type]
        }
    }

    /**
     * Moshi adapter that reads and writes PageType as its number. It takes effect only once it is
     * added to the Moshi builder; without it, Moshi's standard enum handling matches by name.
     */
    class PageTypeAdapter {
        @FromJson
        fun fromJson(value: Int): PageType {
            // An unknown number fails the parse instead of producing a null type, since Page.type
            // is non-null. For example, 19 throws, with 19 in the message.
            return PageType.fromInt(value) ?: throw JsonDataException("Page type $value is invalid")
        }

        /**
         * Writes the same number that fromJson accepts, so a type survives a round trip: Essay
         * writes 7 and reads back as Essay.
         */
        @ToJson
        fun toJson(type: PageType): Int = type.type
    }

    /**
     * The phone fields are the mobile variants of the general ones; convertToMobile merges them.
     */
    @Parcelize
    data class PageData(
        val explanation: String?,
        @Json(name = "correct_explanation") val correctExplanation: String?,
        @Json(name = "incorrect_explanation") val incorrectExplanation: String?,
        val neutral: Boolean?,
        val feedback: Boolean? = null,
        @Json(name = "phone_feedback") val phoneFeedback: Boolean?,
        @Json(name = "mandatory_correct") val mandatoryCorrect: Boolean?,
        @Json(name = "exclude_from_total_score") val excludeFromTotalScore: Boolean?,
        @Json(name = "image_url") val imageUrl: String?,
        @Json(name = "mobile_image_url") val mobileImageUrl: String?,
        @Json(name = "thumbnail_url") val thumbnailUrl: String?,
        @Json(name = "video_url") val videoUrl: String?,
        val autoplay: Boolean?,
        @Json(name = "multi_choice_answers") val multiChoiceAnswers: List<MultiChoiceAnswer>?,
        @Json(name = "allow_multiple_answers") val allowMultipleAnswers: Boolean?,
        @Json(name = "multi_choice_image_answers") val multiChoiceImageAnswers: List<MultiChoiceImageAnswer>?,
        @Json(name = "embed_code") val embedCode: String?,
        @Json(name = "embedly_data") val embedlyData: Embedly?,
        @Json(name = "full_embedded_page") val fullEmbeddedPage: Boolean?,
        @Json(name = "likert_answers") val likertAnswers: List<LikertAnswer>?,
        @Json(name = "assign_to_group_answers") val assignToGroupAnswers: List<AssignAnswer>?,
        @Json(name = "group_a") val groupA: String?,
        @Json(name = "group_b") val groupB: String?,
        val questions: List<String>?,
        @Json(name = "drag_items") val dragItems: List<String>?,
        val hotspot: String?,
        @Json(name = "identify_image_items") val identifyImageItems: List<String>?,
        val chain: List<String>?,
        val groups: List<String>?,
        val answers: List<String>?,
        @Json(name = "has_placeholder_answer") val hasPlaceholderAnswer: Boolean?,
        @Json(name = "phone_mandatory_correct") val phoneMandatoryCorrect: Boolean?,
        @Json(name = "image_source") val imageSource: String?,
        val spots: List<InfoSpot>?,
        val image_height: Int?,
        val image_width: Int?,
        @Json(name = "visual_feedback") val visualFeedback: Boolean?,
        @Json(name = "phone_visual_feedback") val phoneVisualFeedback: Boolean?,
        @Json(name = "ranking_answers") val rankingAnswers: List<RankingAnswer>?,
        @Json(name = "order_image_answers") val orderImageAnswers: List<OrderImageAnswer>?,
        @Json(name = "order_video_answers") val orderVideoAnswers: List<OrderVideoAnswer>?,
        @Json(name = "placeholder_text") val placeholderText: String?,
        @Json(name = "label_text") val labelText: String?,
        @Json(name = "video_subtitle_url") val videoSubtitleUrl: String?,
        @Json(name = "scoring_criteria") val scoringCriteria: Int?,
        @Json(name = "phone_name") val phoneName: String? = null,
        @Json(name = "phone_description") val phoneDescription: String? = null,
        @Json(name = "phone_info") val phoneInfo: String? = null,
        @Json(name = "phone_explanation") val phoneExplanation: String? = null,
        @Json(name = "phone_correct_explanation") val phoneCorrectExplanation: String? = null,
        @Json(name = "phone_incorrect_explanation") val phoneIncorrectExplanation: String? = null,
        @Json(name = "phone_neutral") val phoneNeutral: Boolean? = null,
        @Json(name = "phone_multi_choice") val phoneMultiChoice: Boolean? = null
    ) : Parcelable

    /**
     * correct is nullable, so code that checks it has three cases: true, false and absent.
     */
    @Parcelize
    data class MultiChoiceAnswer(
        val id: Long,
        val text: String?,
        val correct: Boolean?
    ) : Parcelable

    /**
     * Same shape as MultiChoiceAnswer, with an image url in place of the text.
     */
    @Parcelize
    data class MultiChoiceImageAnswer(
        val id: Long,
        @Json(name = "image_url") val imageUrl: String?,
        val correct: Boolean?
    ) : Parcelable {
        // The same url under the name the feedback grid reads.
        val image: String? get() = imageUrl
    }

    /**
     * key is a Long, while PreviousAnswer.likertAnswers stores Long values under String keys.
     * showNotApplicable is the only field here with no null state.
     */
    @Parcelize
    data class LikertAnswer(
        val key: Long,
        val title: String?,
        @Json(name = "show_not_applicable") val showNotApplicable: Boolean
    ) : Parcelable

    @Parcelize
    data class AssignAnswer(
        val id: Long,
        val choice: String?,
        val group: String?
    ) : Parcelable

    /**
     * Every field here, and in the two order classes below, is non-nullable, so each entry always
     * has both of its strings.
     */
    @Parcelize
    data class RankingAnswer(
        val id: Long,
        val fixed: String,
        val draggable: String
    ) : Parcelable

    /**
     * Same shape as OrderVideoAnswer, with an image url in place of a video url.
     */
    @Parcelize
    data class OrderImageAnswer(
        val id: Long,
        val draggable: String,
        @Json(name = "image_url") val imageUrl: String
    ) : Parcelable

    @Parcelize
    data class OrderVideoAnswer(
        val id: Long,
        val draggable: String,
        @Json(name = "video_url") val videoUrl: String
    ) : Parcelable

    /**
     * What the user answered on this page before. Each page type fills only its own field.
     */
    @Parcelize
    data class PreviousAnswer(
        val text: String? = null,
        @Json(name = "image_url") val imageUrl: String? = null,
        @Json(name = "multi_choice_answers") val multiChoiceAnswers: List<Long>? = null,
        @Json(name = "group_a") val groupA: List<Long>? = null,
        @Json(name = "group_b") val groupB: List<Long>? = null,
        @Json(name = "likert_answers") val likertAnswers: MutableMap<String, Long>? = null,
        @Json(name = "multi_choice_image_answers") val multiChoiceImageAnswers: List<Long>? = null,
        @Json(name = "update_time") val updateTime: String? = null,
        @Json(name = "order_answers") val orderAnswers: Map<String, Long>? = null
    ) : Parcelable {
        // The essay page names the nine positions its own way: its date is the update time, and
        // the other names it only ever passes as null.
        constructor(
            text: String?,
            imageUrl: String?,
            essentialSkill: Any?,
            bestCandidate: Any?,
            otherCandidate: Any?,
            challengingAudience: Any?,
            interestedSkill: Any?,
            date: String?,
            boolean: Any?
        ) : this(text, imageUrl, updateTime = date)
    }

    /**
     * Keeps two separate tag lists, one under name and one under description; either list may be
     * null.
     */
    @Parcelize
    data class GlossaryTags(
        val name: List<GlossaryTag>?,
        val description: List<GlossaryTag>?
    ) : Parcelable {
        /**
         * Builds a new list with the name tags first, treats a null list as empty and keeps
         * duplicates. For example, two name tags and a null description give two tags, and both
         * null give an empty list.
         */
        fun allTheGlossaryTags(): List<GlossaryTag> = (name ?: emptyList()) + (description ?: emptyList())
    }

    @Parcelize
    data class GlossaryTag(
        val word: String,
        @Json(name = "replace_with") val replaceWith: String,
        val meaning: String
    ) : Parcelable
}

/**
 * Has only a getter and no backing field, so the state is computed again on every read by calling
 * the getPageAnswerState extension.
 */
val Page.pageAnswerState: AnswerState
    get() = getPageAnswerState()

/**
 * This function and the getter of pageAnswerState would both compile to a static
 * getPageAnswerState(Page) on the file class, which clashes on the JVM. JvmName renames this one,
 * so Java sees it as pageAnswerStateOf.
 */
@JvmName("pageAnswerStateOf")
fun getPageAnswerState(page: Page): AnswerState = page.getPageAnswerState()
