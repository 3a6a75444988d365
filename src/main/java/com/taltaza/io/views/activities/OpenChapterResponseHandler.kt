/*
 * Callback for a chapter-list response. It finds the chapter with the given id and opens
 * PagesActivity from MainActivity, passing that chapter, the story and a visiting flag.
 */
package com.taltaza.io.views.activities

import android.content.Intent

import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story

internal class OpenChapterResponseHandler(
    private val chapterId: Long,
    private val activity: MainActivity,
    private val story: Story?
) : (Response<List<Chapter>>) -> Unit {
    override fun invoke(it: Response<List<Chapter>>) {
        // Nothing opens when the data is null or no chapter matches; story may be null and is
        // passed as it is.
        it.data?.find { it.id == chapterId }?.let { chapter ->
            PagesActivity().apply {
                Intent(activity, PagesActivity::class.java).apply {
                    putExtra("active_chapter", chapter)
                    putExtra("active_story", story)
                    putExtra("is_visiting", true)
                }.also { activity.startActivity(it) }
            }
        }
    }
}
