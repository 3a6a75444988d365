/*
 * Binds a Story to a compact row. Every story gets its title and a rounded, cross-fading cover
 * thumbnail. An available story then gets its progress, theme tint, a checkmark color at 100 and a
 * tap target that opens ChaptersActivity with the story. A locked story gets an overlay, zero
 * progress and a tap that vibrates and shakes the lock icon. Unlike StoryViewHolder, progress is
 * set at once without animation, and the tap handler for available stories sits on
 * your_story_layout rather than on the row itself.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat

import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.Story
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.startVibration
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.widgets.ThemingTextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class YourStoryViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<Story>(itemView){

    override fun bindItem(item: Story) {

        val context = itemView.context

        val storyTitle = itemView.findViewById<ThemingTextView>(R.id.storyTitle)
        storyTitle.text = item.title


        val storyImage = itemView.findViewById<AppCompatImageView>(R.id.storyImage)

        // The image is scaled to 82 by 54 dp converted to pixels, and RoundedCorners takes its
        // radius of 8 in pixels. The error drawable replaces a failed load, and no placeholder is
        // set.
        Glide.with(context)
            .load(GlideUrlWithQueryParameter(item.imageUrl))
            .apply(RequestOptions().override(getDpiTopx(82), getDpiTopx(54)).transform(RoundedCorners(8)).error(R.drawable.placeholder_image))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(storyImage)

        if (item.available) {
            showAvailableYourStory(item)

        } else {
            showLockedYourStory()
        }
    }

    private fun showAvailableYourStory(item: Story) {

        val context = itemView.context

        itemView.findViewById<ConstraintLayout>(R.id.darkOverlayLockedStory).visibility = View.GONE
        // Clears the vibration listener that a recycled holder may still carry from a locked bind.
        itemView.setOnClickListener(null)

        itemView.findViewById<ProgressBar>(R.id.storyProgressbar).progress = item.progress

        // With a course theme, the bar uses the theme's contrast color. Otherwise it uses
        // R.color.contrast directly.
        context.getCourseTheme()?.let {
            itemView.findViewById<ProgressBar>(R.id.storyProgressbar).let { progressBar ->
                progressBar.progressTintList = ColorStateList.valueOf(it.getContrastColor(itemView.context, R.color.contrast))
                progressBar.progressTintMode = PorterDuff.Mode.SRC_IN
            }
        } ?: itemView.findViewById<ProgressBar>(R.id.storyProgressbar).let {
            it.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.contrast))
            it.progressTintMode = PorterDuff.Mode.SRC_IN
        }

        // A story at 100 gets the checkmark filter. Any other progress clears it, so a recycled
        // row does not keep the completed color.
        if(item.progress == 100) {
            itemView.findViewById<ProgressBar>(R.id.storyProgressbar).progressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.checkmark), PorterDuff.Mode.SRC_IN)
        } else {
            itemView.findViewById<ProgressBar>(R.id.storyProgressbar).progressDrawable.clearColorFilter()
        }

        // Logs an opened_story event, then starts ChaptersActivity with the holder's item under
        // the active_story extra and a slide-in-from-bottom transition.
        itemView.findViewById<ConstraintLayout>(R.id.your_story_layout)?.setOnClickListener {
            context.getGraph().analyticsService.logAnalyticsEvent(context, "opened_story")
            val intent = Intent(context, ChaptersActivity()::class.java)
            intent.putExtra("active_story", this.item)
            context.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top).toBundle())
        }

        // Gives the clickable layout the story title as its accessibility label.
        itemView.findViewById<ConstraintLayout>(R.id.your_story_layout)?.contentDescription = item.title

    }

    private fun showLockedYourStory() {
        val context = itemView.context

        // Progress is reset to 0 so a recycled row does not show an earlier story's progress
        // behind the overlay.
        itemView.findViewById<ProgressBar>(R.id.storyProgressbar).progress = 0
        itemView.findViewById<ConstraintLayout>(R.id.darkOverlayLockedStory).visibility = View.VISIBLE
        // A tap anywhere on the row vibrates and shakes the lock icon. fillAfter false lets the
        // icon return to its start position afterwards.
        itemView.setOnClickListener {
            context.startVibration()
            val animation = AnimationUtils.loadAnimation(context, R.anim.shake)
            animation.reset()
            animation.fillAfter = false
            itemView.findViewById<ImageView>(R.id.buttonStoryLocked).startAnimation(animation)
        }

    }
}
