/*
 * Serves story content by forwarding chapter, page and story fetches, plus favourite and answer
 * posts, straight to ApiInterface. It also keeps a local list of visited page ids in user
 * preferences. postPage adds a page to that list, getVisitedPages reads it, and completeChapter
 * removes the given pages from it.
 */
package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story

class StoryService(
        val api: ApiInterface,
        val userPrefs: UserPrefsInterface
) {

    fun completeChapter(pageIds: List<Long>) { // Clear the visited state of this chapter's pages
        userPrefs.resetVisitedPages(pageIds)
    }

    fun fetchChapters(storyId: Long, completion: (Response<List<Chapter>>) -> Unit) {
        api.getChapters(storyId, completion)
    }

    fun fetchPages(chapterId: Long, completion: (Response<List<Page>>) -> Unit) {
        api.getPages(chapterId, completion)
    }

    fun fetchStories(courseId: Long, completion: (Response<List<Story>>) -> Unit) {
        api.getStories(courseId, completion)
    }

    fun getVisitedPages(): List<Long> {
        return userPrefs.visitedPages
    }

    fun postFavoritePage(chapterId: Long, pageId: Long, isFavoritePage : Boolean, completion: (Response<Page>) -> Unit) {
        api.postFavoritePage(chapterId, pageId, isFavoritePage, completion)
    }

    /**
     * The page is recorded as visited locally before the request is sent, so it stays in the
     * visited list even if the post then fails.
     */
    fun postPage(chapterId: Long, pageId : Long, answer : PageAnswer, completion: (Response<Page>) -> Unit) {
        //mark the page as visited
        userPrefs.visitedPage(pageId)
        api.postPage(chapterId, pageId, answer, completion)
    }
}
