/*
 * Binds a Story to a list row. An available story gets its cover image, its title, a progress bar
 * tinted from the course theme and a continue button whose label and style depend on progress. A
 * locked story gets a dark overlay, a days-left text and a vibration-plus-shake response to taps.
 * bindItem first clears listeners and the score badge, records the story in boundStory, then
 * branches on availability. Because holders are recycled, boundStory lets the delayed progress
 * animation check that the row still shows the story that scheduled it. A single listener added at
 * construction shows the success Lottie view while it plays and hides it afterwards.
 */
package com.taltaza.io.adapter.viewHolder

import android.animation.Animator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.ResizableImageView
import com.taltaza.io.extensions.animateTo
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.Story
import com.taltaza.io.util.getDaysLeft
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.startVibration
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.pawegio.kandroid.runDelayedOnUiThread

class StoryViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<Story>(itemView){
    private val ctx = itemView.context

    /**
     * Wait in milliseconds between binding an available story and starting its progress-bar
     * animation.
     */
    private val progressBarDelay = 600L
    /**
     * Story most recently bound to this holder, compared by identity inside the delayed progress
     * callback.
     */
    private var boundStory: Story? = null
    /**
     * Length in milliseconds of the progress animation passed to animateTo.
     */
    internal val progressBarDuration = 800L

    /**
     * Resolved from the context's graph on first access; only showCompletedStory reads it, to
     * decide badge visibility.
     */
    val userPrefs: UserPrefsInterface by lazy { itemView.context.getGraph().userPrefs }

    /**
     * resetUI must run before the branch, because each branch sets only some listeners and
     * visibilities. Without it, a row that was locked would keep its row-wide vibration listener
     * after being rebound to an available story.
     */
    override fun bindItem(item: Story) {
        resetUI()
        boundStory = item
        if(item.available){
            showAvailableStory(item)
        }else{
            showLockedStory(item)
        }
    }

    /**
     * Undoes state that only one branch sets: the row-wide click listener and content description
     * from the locked branch, the continue-button listener, and the score badge pair that
     * showCompletedStory may make visible.
     */
    private fun resetUI(){
        itemView.setOnClickListener(null)
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.setOnClickListener(null)
        itemView.contentDescription = null
        itemView.findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility = View.GONE
        itemView.findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility = View.GONE
    }

    /**
     * Registered once per holder rather than per bind, so listeners do not pile up across rebinds.
     */
    init {
        itemView.findViewById<LottieView>(R.id.lottieStorySucces)?.addAnimatorListener(object:
            Animator.AnimatorListener{
            override fun onAnimationRepeat(animator: Animator) {}
            // Hides the success animation once playback finishes, so it covers the row only while
            // running.
            override fun onAnimationEnd(animator: Animator) {
                itemView.findViewById<LottieView>(R.id.lottieStorySucces)?.visibility = View.GONE
            }
            override fun onAnimationCancel(animator: Animator) {}
            // Made visible at start because the view stays GONE between plays.
            override fun onAnimationStart(animator: Animator) {
                itemView.findViewById<LottieView>(R.id.lottieStorySucces)?.visibility = View.VISIBLE
            }
        })
    }

    private fun showAvailableStory(story: Story){
        // The layout must contain darkOverlayLockedStory, since this lookup is not null-safe,
        // unlike most lookups in this method.
        itemView.findViewById<ConstraintLayout>(R.id.darkOverlayLockedStory).visibility = View.GONE

        // With a course theme, the bar is tinted with its contrast color, passing R.color.contrast
        // to getContrastColor. Without a theme, R.color.contrast is used directly.
        itemView.context.getCourseTheme()?.let {
            itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem)?.let { progressBar ->
                progressBar.progressTintList = ColorStateList.valueOf(it.getContrastColor(itemView.context, R.color.contrast))
                progressBar.progressTintMode = PorterDuff.Mode.SRC_IN
            }
        } ?: itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem)?.let {
            it.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.contrast))
            it.progressTintMode = PorterDuff.Mode.SRC_IN
        }
        // Clears any checkmark filter an earlier completed story left on the progress drawable.
        // showCompletedStory runs later in this method and reapplies it when progress is 100.
        itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem)?.progressDrawable?.clearColorFilter()

        // The placeholder shows while loading and on error.
        Glide.with(ctx)
            .load(GlideUrlWithQueryParameter(story.imageUrl))
            .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
            .into(itemView.findViewById<ResizableImageView>(R.id.image_story_item))

        itemView.findViewById<ThemingTextView>(R.id.title_story_item)?.text = story.title

        // Progress 0 gives the blue Begin style, 100 gives the green Redo style with the score
        // badge, and any other value, such as 45, gives the white next-page style.
        when(story.progress){
            0 -> showNewStory()
            100 -> showCompletedStory(story.score)
            else -> showInProgressStory()
        }

        // Re-set on every bind because resetUI removed the previous listener. It reads the base
        // holder's item when tapped rather than capturing story.
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.setOnClickListener { clickListener?.onClicked(item as Story) }

        // For accessibility: Set story title to continue button
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.contentDescription = itemView.findViewById<AppCompatButton>(R.id.continueButton)?.contentDescription.toString() + ctx.getString(R.string.accessibility_story_title) + story.title

        //Increment the progress bar with a slight delay for visual effect
        runDelayedOnUiThread(progressBarDelay){
            // The identity check skips the animation when the holder was rebound to another story
            // during the delay. The target passed is story.progress scaled by five.
            if (boundStory === story) itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem)?.animateTo(story.progress*5, progressBarDuration)
        }

    }

    /**
     * Sets the green Redo style. The checkmark color filter set here is what clearColorFilter in
     * showAvailableStory removes on the next bind.
     */
    private fun showCompletedStory(score: Int){
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.text = ctx.getString(R.string.story_item_redo)
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.setTextColor(Color.WHITE)
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.setBackgroundResource(R.drawable.button_bg_ovalled_corners_green)
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.contentDescription = ctx.getString(R.string.story_item_redo)

        itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem)?.progressDrawable?.setColorFilter(ContextCompat.getColor(ctx, R.color.checkmark), PorterDuff.Mode.SRC_IN)

        // Without a stored course the badge handling is skipped, and the badge stays hidden as
        // resetUI left it.
        val course =  userPrefs.getCourse() ?: return
        // A score of 0 keeps the badge hidden. Any other score shows it only when showLeaderBoard
        // is not true, meaning false or null.
        if(score != 0){
            itemView.findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.text = score.toString()
            if(course.showLeaderBoard == true) {
                itemView.findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility = View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility = View.VISIBLE
            }
        }
    }

    private fun showInProgressStory(){
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.let {
            it.text = ctx.getString(R.string.next_page)
            it.setTextColor(ContextCompat.getColor(ctx, R.color.black70))
            it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_white)
            it.contentDescription = ctx.getString(R.string.next_page)
        }
    }

    /**
     * The overlay, title and progress-bar lookups here are not null-safe, so the layout must
     * contain all three.
     */
    private fun showLockedStory(story: Story){
        itemView.findViewById<ConstraintLayout>(R.id.darkOverlayLockedStory).visibility = View.VISIBLE
        itemView.findViewById<ThemingTextView>(R.id.title_story_item).text = story.title
        // Progress is set straight to 0. A delayed animation pending from an earlier bind is
        // skipped by the boundStory check.
        itemView.findViewById<ProgressBar>(R.id.progressBarStoryItem).progress = 0

        // The row and the continue button answer taps with the same vibration and shake. resetUI
        // removes both listeners on the next bind.
        itemView.setOnClickListener { showLockedVibration(ctx) }
        itemView.contentDescription = ctx.getString(R.string.locked)

        Glide.with(ctx)
            .load(GlideUrlWithQueryParameter(story.imageUrl))
            .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
            .into(itemView.findViewById<ResizableImageView>(R.id.image_story_item))

        // Only a story with availableAt touches the lock information. Otherwise
        // lockInformationLayout and timeLeftText keep whatever an earlier bind set.
        story.availableAt?.let {
            itemView.findViewById<LinearLayout>(R.id.lockInformationLayout)?.visible(true, 1f)
            val daysLeft = getDaysLeft(it)
            // A null daysLeft gives empty text and 1 gives the singular string. Any other count
            // replaces the [#] token, so 3 puts 3 into the plural text.
            itemView.findViewById<TextView>(R.id.timeLeftText)?.text = when(daysLeft){
                null -> ""
                1 -> ctx.getString(R.string.story_item_day_left)
                else -> ctx.getString(R.string.story_item_days_left).replace("[#]", daysLeft.toString())
            }
        }

        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.let {
            it.text = ctx.getString(R.string.locked)
            it.setTextColor(ContextCompat.getColor(ctx, R.color.black70))
            it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_white)

            it.setOnClickListener { showLockedVibration(ctx) }
        }
    }

    /**
     * Vibrates, then shakes the lock icon. fillAfter false returns the icon to its start position
     * when the shake ends.
     */
    private fun showLockedVibration(ctx: Context){
        ctx.startVibration()
        val animation = AnimationUtils.loadAnimation(ctx, R.anim.shake)
        animation.reset()
        animation.fillAfter = false
        itemView.findViewById<ImageView>(R.id.buttonStoryLocked).startAnimation(animation)
    }

    private fun showNewStory(){
        itemView.findViewById<AppCompatButton>(R.id.continueButton)?.let {
            it.text = ctx.getString(R.string.begin)
            it.setTextColor(Color.WHITE)
            it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_blue)
            it.contentDescription = ctx.getString(R.string.begin)
        }

        // Runs only with a course theme. The button's current background is mutated so that
        // recoloring it does not change other views sharing that drawable. The cast requires the
        // drawable to be a GradientDrawable.
        ctx.getCourseTheme()?.let { theme ->
            (itemView.findViewById<AppCompatButton>(R.id.continueButton)?.background?.current?.mutate() as GradientDrawable).apply {
                this.setColor(ColorStateList.valueOf(theme.getPrimaryColor(ctx, R.color.primary)))
            }.also { drawable ->
                itemView.findViewById<AppCompatButton>(R.id.continueButton).background = drawable
            }
            // The text color comes from the theme's primary contrast color, overriding the white
            // set just above.
            itemView.findViewById<AppCompatButton>(R.id.continueButton).setTextColor(theme.getPrimaryContrastColor(ctx, R.color.black70))
        }
    }
    
}
