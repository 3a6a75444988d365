package com.taltaza.io.models

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

/**
 * A story of a new hire's course as the manager sees it, with the new hire's progress and score.
 */
@Parcelize
data class NewHireStory(
    val id: Long,
    val title: String?,
    @Json(name = "image_url") val image: String?,
    val progress: Int?,
    @Json(name = "achieved_score") val achievedScore: Int?,
    @Json(name = "total_score") val totalScore: Int?
) : Parcelable
