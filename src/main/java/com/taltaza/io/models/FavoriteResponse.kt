package com.taltaza.io.models

import com.squareup.moshi.Json

/**
 * pages has no Json name, unlike the other fields.
 */
data class FavoriteResponse(
    @Json(name = "chapter_id") val chapterId: Long,
    @Json(name = "chapter_title") val chapterTitle: String,
    @Json(name = "story_id") val storyId: Long,
    val pages: List<FavoritePage>) {

}
