package com.taltaza.io.models

import c4.ApiField

/**
 * pages has no ApiField name, unlike the other fields.
 */
data class FavoriteResponse(
    @ApiField(name = "chapter_id") val chapterId: Long,
    @ApiField(name = "chapter_title") val chapterTitle: String,
    @ApiField(name = "story_id") val storyId: Long,
    val pages: List<FavoritePage>) {

}
