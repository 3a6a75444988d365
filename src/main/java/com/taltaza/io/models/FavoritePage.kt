/*
 * Identifies a favourited page with optional chapter and story ids.
 */
package com.taltaza.io.models

data class FavoritePage(val id: Long, val title: String, var chapterId: Long?, var storyId: Long?) {
}
