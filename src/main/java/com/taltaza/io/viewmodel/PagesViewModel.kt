/*
 * Holds reader state for one story chapter: the caller sets story and chapter, then requests pages
 * or the next chapter to read. Fetches go through the story service and set pagesLoading to true
 * before each request and back to false in its callback. Fullscreen, immersion mode and the active
 * page sequence start from fixed defaults in init. The next chapter is picked from the fetched
 * chapter list relative to the current chapter's position.
 */
package com.taltaza.io.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.Story
import com.taltaza.io.services.StoryService

class PagesViewModel(val context: Context, private val storyService: StoryService) : ViewModel() {
    var story: Story? = null
    var chapter: Chapter? = null
    var nextChapter: Chapter? = null
    val fullscreen = MutableLiveData<Boolean>()
    val immersionMode = MutableLiveData<Boolean>()
    var pages = MutableLiveData<List<Page>>()
    val activePageSequence = MutableLiveData<Int>()
    var chapters: List<Chapter> = ArrayList()
    val pagesLoading = MutableLiveData<Boolean>()

    init {
        // Starts at -1, before any page sequence has been set.
        activePageSequence.value = -1
        fullscreen.value = false
        immersionMode.value = false
    }

    fun getNextChapter() {
        if (story?.id != null) {
            pagesLoading.value = true
            storyService.fetchChapters(story?.id as Long) { response ->
                response.data?.let { chapterList ->
                    chapters = chapterList
                    // Locates the current chapter in the fresh list and picks the next chapter
                    // from that index; if it is not found, nextChapter keeps its old value.
                    chapters.forEachIndexed { index, chapter1 ->
                        val found: Boolean = chapter1.id == chapter?.id

                        if (found) {
                            val chapterIndex = getNextUnfinishedChapterIndex(index)
                            nextChapter = when {
                                chapterIndex > -1 -> chapters[chapterIndex]
                                else -> null
                            }
                        }

                    }
                }
                // Cleared even when the response has no data.
                pagesLoading.value = false
            }
        }
    }

    /**
     * Returns the first index after startIndex whose chapter is under 100 progress, is unlocked
     * and has a non-null id different from the current chapter. For example, with progress [100,
     * 50, 100, 30] and startIndex 1, index 3 is returned if it is unlocked. Otherwise it falls
     * back to index 0 when the first chapter is unfinished and is not the current one (lock is not
     * checked there), or to -1.
     */
    private fun getNextUnfinishedChapterIndex(startIndex: Int): Int {
        chapters.forEachIndexed { index, chapter1 ->
            if (chapter1.progress < 100 && index > startIndex && !listOf(
                    chapter?.id,
                    null
                ).contains(chapter1.id).or(chapter1.chapterLocked)
            ) {
                return index
            }
        }

        // Otherwise wrap around to the first chapter if it is still unfinished
        val firstChapter = chapters.firstOrNull() ?: return 0
        return when {
            firstChapter.progress < 100 && !listOf(chapter?.id, null).contains(firstChapter.id) -> 0
            else -> -1
        }
    }


    fun getPages() {
        // Without a current chapter, nothing is fetched and the loading flag is untouched.
        val chapterId = chapter?.id ?: return

        // Pages are fetched only once; already loaded pages are kept, and getPagesWithCallback is
        // the path that always re-fetches.
        if (pages.value == null) {
            pagesLoading.value = true
            storyService.fetchPages(chapterId) { response ->
                pages.value = response.data
                pagesLoading.value = false
            }
        }
    }

    fun getPagesWithCallback(completion: (List<Page>?) -> Unit) {
        val chapterId = chapter?.id ?: return

        pagesLoading.value = true
        storyService.fetchPages(chapterId) { response ->
            pages.value = response.data
            pagesLoading.value = false

            // The completion receives the same data just published, which is null if the request
            // returned none.
            completion(response.data)
        }
    }
}
