/*
 * Shows one essay answer from a NewHireCourseStatus: a story and chapter header, the question in
 * bold, the answer text and, when the essay carries one, an image. Every text field is written on
 * each bind, and the image view is either loaded or hidden, so the row is fully redrawn for each
 * essay.
 */
package com.taltaza.io.adapter.viewHolder

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class EssayViewHolder constructor(itemView: View) :
    GenericAdapter.AbstractViewHolder<NewHireCourseStatus.Essay>(itemView) {
    override fun bindItem(item: NewHireCourseStatus.Essay) {
        val context = itemView.context
        // For storyTitle "Intro" and chapterTitle "Basics" the header reads "Intro / Basics".
        val storyTitle = "${item.storyTitle} / ${item.chapterTitle}"

        // Passing the label's current typeface keeps its font family and only adds the bold style.
        itemView.findViewById<AppCompatTextView>(R.id.questionLabel)?.setTypeface(
            itemView.findViewById<AppCompatTextView>(R.id.questionLabel)?.typeface, Typeface.BOLD
        )

        itemView.findViewById<TextView>(R.id.storyChapterLabel)?.text = storyTitle
        itemView.findViewById<AppCompatTextView>(R.id.questionLabel)?.text = item.question
        itemView.findViewById<ThemingTextView>(R.id.answerLabel)?.text = "${item.answer}"

        if (item.image != null) {
            itemView.findViewById<ImageView>(R.id.imageEssay)?.visibility = View.VISIBLE
            // Height is capped at 250 through getDpiTopx and centerInside shrinks the picture to
            // fit without cropping; the same placeholder shows while loading and on failure, then
            // the result cross-fades in.
            Glide.with(context)
                .load(GlideUrlWithQueryParameter(item.image))
                .apply(
                    RequestOptions()
                        .override(-1, getDpiTopx(250))
                        .centerInside()
                        .placeholder(R.drawable.placeholder_image)
                        .error(R.drawable.placeholder_image)
                )
                .transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<ImageView>(R.id.imageEssay))
        } else {
            itemView.findViewById<ImageView>(R.id.imageEssay).visibility = View.GONE
        }
    }
}
