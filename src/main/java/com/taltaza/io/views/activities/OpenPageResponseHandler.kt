/*
 * Works like the chapter handler: it finds the chapter by id in the response and opens
 * PagesActivity from MainActivity. It also passes the page id under open_page, so a particular
 * page within the chapter is requested.
 */
package com.taltaza.io.views.activities

import android.content.Intent

import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story

internal class OpenPageResponseHandler(
    private val chapterId: Long,
    private val activity: MainActivity,
    private val story: Story?,
    private val pageId: Long
) : (Response<List<Chapter>>) -> Unit {
    override fun invoke(it: Response<List<Chapter>>) {
        // Nothing opens when the data is null or the chapter id has no match.
        it.data?.find { it.id == chapterId }?.let { chapter ->
            PagesActivity().apply {
                Intent(activity, PagesActivity::class.java).apply {
                    putExtra("active_chapter", chapter)
                    putExtra("active_story", story)
                    putExtra("open_page", pageId)
                    putExtra("is_visiting", true)
                }.also { activity.startActivity(it) }
            }
        }
    }
}
