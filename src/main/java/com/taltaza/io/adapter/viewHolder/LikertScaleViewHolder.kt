/*
 * Shows a read-only summary of a new hire's Likert answers for one page: a story and chapter
 * label, the page title and one disabled five-tick LikertSeekBar per answer. bindItem hands the
 * item to loadLikertItems, which clears the container and inflates a fresh view_multi_likert row
 * for each answer, so rows never pile up across binds. isRTL, given at construction, mirrors the
 * thumb position.
 */
package com.taltaza.io.adapter.viewHolder

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.views.widgets.LikertSeekBar
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.views.widgets.ThemingTextViewLight

class LikertScaleViewHolder(itemView: View, private val isRTL: Boolean) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus.LikertScale>(itemView) {
    override fun bindItem(item: NewHireCourseStatus.LikertScale) = with(item)
    {
        loadLikertItems(itemView, this)
    }

    /**
     * Joins the story title and chapter title with " - ", for example "Intro - Week 1".
     */
    private fun storyAndChapterLabels(item: NewHireCourseStatus.LikertScale) = "${item.storyTitle} - ${item.chapterTitle}"
    private fun loadLikertItems(view: View, item: NewHireCourseStatus.LikertScale) {
        val context = view.context

        itemView.findViewById<ThemingTextViewLight>(R.id.storyAndChapter).text = storyAndChapterLabels(item)
        itemView.findViewById<ThemingTextViewLight>(R.id.pageLabel).text = item.pageTitle

        // Cleared first because the holder is reused; without this, the previous item's rows would
        // stay above the new ones.
        itemView.findViewById<LinearLayout>(R.id.choicesLikertListViewLayout).removeAllViews()

        item.likertAnswers?.let {
            it.forEach { likertAnswer ->
                // Map the 0..100 answer onto a 0-based index of the 5 ticks
                var answerIndex = Math.round(likertAnswer.answer.toDouble() / 100 * 5).toInt() - 1

                val likertView = itemView.findViewById<LinearLayout>(R.id.choicesLikertListViewLayout)
                        .inflate(R.layout.view_multi_likert)
                // The question text is stored as the row's tag.
                likertView.tag = likertAnswer.question
                likertView.findViewById<ThemingTextView>(R.id.likert_title).text = likertAnswer.question
                likertView.findViewById<ThemingTextView>(R.id.likert_title).setTextColor(ContextCompat.getColor(context,R.color.likert_title))
                likertView.setBackgroundColor(ContextCompat.getColor(context,R.color.white))
                val likertSeekbar = likertView.findViewById<LikertSeekBar>(R.id.seekBar)
                val checkboxShowNot_applicable_option = likertView.findViewById<CheckBox>(R.id.checkboxShowNot_applicable_option)


                context?.let {
                    likertSeekbar.thumb = ContextCompat.getDrawable(context, R.drawable.ic_likert_thumb)
                    likertSeekbar.tickMarkCount = 5
                    likertSeekbar.progressDrawable = ColorDrawable(Color.TRANSPARENT)

                    // Answers that round to 0 ticks give -1: answer 9 gives 0.45, which rounds to
                    // 0. A negative answer such as -20 gives -2. Both cases hide the thumb instead
                    // of placing it. Answer 50 gives 2.5, which rounds to 3, so index 2; answer
                    // 100 gives index 4.
                    if (answerIndex == -2 || answerIndex == -1) {
                        likertSeekbar.makeThumbInVisible()
                    } else {
                        // Mirrors the index for right-to-left layouts: 0 becomes 4, 1 becomes 3
                        // and 4 becomes 0.
                        if (isRTL) answerIndex = 5 - answerIndex - 1
                        likertSeekbar.setPosition(answerIndex)
                    }
                    // Disabled so the answer can only be viewed; the not-applicable checkbox is
                    // hidden as well.
                    likertSeekbar.isEnabled = false
                    checkboxShowNot_applicable_option.visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.choicesLikertListViewLayout).addView(likertView)
                }
            }
        }
    }
}
