/*
 * Binds a Chapter to a list row card, choosing a locked or an available look, and drives spring
 * animations on the card, the progress bar and the continue button. bindItem always calls resetUI
 * first, so a recycled row loses the previous chapter's listeners, images, badges and colours
 * before the new state is applied. Both paths load the background image and title through Glide
 * and then set click handlers. Available chapters forward clicks to the adapter's clickListener,
 * while locked ones vibrate and shake the lock icon.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Context
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation

import com.bumptech.glide.load.engine.GlideException

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.ResizableImageView
import com.taltaza.io.extensions.animateTo
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.extensions.onClick
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Course
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.animate
import com.taltaza.io.util.startVibration
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.Target

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide
import com.pawegio.kandroid.runDelayedOnUiThread
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.RequestListener

/**
 * activity is optional and is read only for the right-to-left check in showAvailableChapter.
 */
class ChapterViewHolder(
    itemView: View,
    val activity: ChaptersActivity? = null
) : GenericAdapter.AbstractViewHolder<Chapter>(itemView) {

    /**
     * Resolved once per holder from the context's graph, on first use.
     */
    val userPrefs: UserPrefsInterface by lazy { itemView.context.getGraph().userPrefs }

    /**
     * Animates card_view's TRANSLATION_Y with an 80dp value. The progress bar and button
     * animations are started only in the end listener, so they follow the card rather than run
     * alongside it.
     */
    private fun animateChapterCard(isLocked: Boolean) {
        val context = itemView.context
        // With no bound item the progress counts as 0.
        val progress = if (item == null) 0 else item?.progress ?: 0
        animate(
            context,
            itemView.findViewById(R.id.card_view),
            80f.getDpiTopx(),
            0.6f,
            300f,
            DynamicAnimation.TRANSLATION_Y
        )
            .addEndListener { _, _, _, _ ->
                itemView.findViewById<ProgressBar>(R.id.progressBarChapterItem)
                    ?.animateTo(if (isLocked) 0 else progress * 10, 800L)
                // Springs the continue button's X and Y scale together to 1. resetUI sets both to
                // 0, so the button stays hidden until this point.
                itemView.findViewById<ImageView>(R.id.buttonChapterContinue).also {
                    animate(context, it, 1f, 0.5f, 1500f, DynamicAnimation.SCALE_X).start()
                    animate(context, it, 1f, 0.5f, 1500f, DynamicAnimation.SCALE_Y).start()
                }
            }.start()
    }

    /**
     * The reset must come first, because the show methods only set what differs from the reset
     * state.
     */
    override fun bindItem(item: Chapter) {
        resetUI()
        if (item.chapterLocked) showLockedChapter(item)
        else showAvailableChapter(item)
    }

    /**
     * When imageUrl is null no request is made, the loader is hidden, and the placeholder set by
     * resetUI stays in place.
     */
    private fun loadImageAndTitle(item: Chapter, context: Context) {
        item.imageUrl?.let {
            // Using the application context ties the Glide request to the application lifecycle
            // rather than to the activity.
            Glide.with(context.applicationContext)
                .load(GlideUrlWithQueryParameter(it))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // to the target. The loader also stays visible in this case.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        itemView.findViewById<LottieView>(R.id.loaderChapterImage)?.visibility =
                            View.GONE
                        // Returning false lets Glide put the drawable into backGroundChapter as
                        // usual, after the loader is hidden.
                        return false
                    }

                })
                .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
                .into(itemView.findViewById(R.id.backGroundChapter))
        } ?: itemView.findViewById<LottieView>(R.id.loaderChapterImage)?.let {
            it.visibility = View.GONE
        }
        itemView.findViewById<ThemingTextView>(R.id.titleView)?.text = item.title
    }

    /**
     * Brings the card back toward a 16dp TRANSLATION_Y with different spring values. This undoes
     * the 80dp offset left by animateChapterCard on a reused row.
     */
    private fun resetAnimateChapterCard() {
        animate(
            itemView.context,
            itemView.findViewById(R.id.card_view),
            16f.getDpiTopx(),
            1f,
            600f,
            /* springAnim property */ DynamicAnimation.TRANSLATION_Y
        ).start()
    }

    /**
     * Restores every view that the show methods change, so no state from the previous chapter
     * carries over when the row is reused.
     */
    private fun resetUI() {
        itemView.apply {
            resetAnimateChapterCard()
            findViewById<ImageView>(R.id.buttonChapterContinue)?.scaleX = 0f
            findViewById<ImageView>(R.id.buttonChapterContinue)?.scaleY = 0f
            findViewById<TextView>(R.id.chapterProgressText)?.text = "0% completed"
            // Clearing the listeners stops a recycled row from reporting clicks for the chapter it
            // showed before.
            findViewById<CardView>(R.id.card_view).setOnClickListener(null)
            findViewById<CardView>(R.id.cardChapterImage).setOnClickListener(null)
            findViewById<ImageView>(R.id.buttonChapterContinue).setOnClickListener(null)
            findViewById<ResizableImageView>(R.id.backGroundChapter)?.setImageResource(R.drawable.placeholder)
            findViewById<ResizableImageView>(R.id.backGroundChapter)?.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.darkOverlayLockedChapter)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility = View.GONE
            findViewById<ThemingTextView>(R.id.titleView).text = ""
            findViewById<ProgressBar>(R.id.progressBarChapterItem).progress = 0

            findViewById<ImageView>(R.id.buttonChapterContinue)?.let {
                it.setImageResource(R.drawable.ic_keyboard_arrow_right_white)
                // The outline is a rounded rect over the button's drawing rect with a 100px
                // radius, which gives a pill or circle shape.
                it.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        val r = Rect()
                        it.findViewById<ImageView>(R.id.buttonChapterContinue)
                            ?.getDrawingRect(r)
                        outline.setRoundRect(r, 100f)
                    }
                }
                // The blue background is set before the theme block below, because that block
                // recolours whatever GradientDrawable this resource yields.
                it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_blue)
            }
            // Only runs when a course theme exists. The progress drawable must be a LayerDrawable
            // with at least three layers, and layer index 2 is tinted with the contrast colour.
            itemView.context.getCourseTheme()?.let { theme ->
                (findViewById<ProgressBar>(R.id.progressBarChapterItem)?.progressDrawable as LayerDrawable)
                    .getDrawable(2)
                    .setColorFilter(
                        theme.getContrastColor(
                            itemView.context,
                            R.color.contrast
                        ), PorterDuff.Mode.SRC_IN
                    )
                (findViewById<ImageView>(R.id.buttonChapterContinue)
                    ?.background?.current as GradientDrawable)
                    .setColor(theme.getPrimaryColor(itemView.context, R.color.primary))
                // Tints the arrow icon with the primary contrast colour so it stays readable on
                // the primary background.
                findViewById<ImageView>(R.id.buttonChapterContinue)?.drawable?.setColorFilter(
                    theme.getPrimaryContrastColor(itemView.context, R.color.primary),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * Click handlers are attached directly here, so the card, the image card and the button all
     * report the same item.
     */
    private fun showAvailableChapter(item: Chapter) {
        val context = itemView.context
        loadImageAndTitle(item, context)
        itemView.apply {
            findViewById<CardView>(R.id.card_view)?.onClick {
                clickListener?.onClicked(item)
            }
            findViewById<CardView>(R.id.cardChapterImage)?.onClick {
                clickListener?.onClicked(item)
            }
            findViewById<ImageView>(R.id.buttonChapterContinue)?.onClick {
                clickListener?.onClicked(item)
            }
            // Progress is clamped to 100, so 130 shows as 100 and counts as complete.
            val progress = if (item.progress > 100) 100 else item.progress
            // The string resource holds a "[#]" token that is replaced with the number; a progress
            // of 45 gives that text with 45 in place.
            findViewById<TextView>(R.id.chapterProgressText)?.text =
                context.getString(R.string.chapter_percentage_completed).replace("[#]", "$progress")
            // A finished chapter swaps to a green check button and tints progress layer 2 with the
            // checkmark colour instead of the theme colour.
            if (progress == 100) {
                findViewById<ImageView>(R.id.buttonChapterContinue)?.let {
                    it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_green)
                    it.setImageResource(R.drawable.ic_check)
                }
                (findViewById<ProgressBar>(R.id.progressBarChapterItem)
                    ?.progressDrawable as LayerDrawable)
                    .getDrawable(2)
                    .setColorFilter(
                        ContextCompat.getColor(context, R.color.checkmark),
                        PorterDuff.Mode.SRC_IN
                    )
                // Without a stored course this returns at once and the score badge stays hidden as
                // resetUI left it.
                val course: Course? = userPrefs?.course
                course ?: return
                // A score of 0 leaves the badge hidden.
                if (item.score != 0) {
                    findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.text =
                        "${item.score}"
                    // When the course shows a leaderboard the badge stays hidden; otherwise the
                    // badge and its value are shown.
                    if (course.showLeaderBoard == true) {
                        findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility =
                            View.GONE
                        findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility =
                            View.GONE
                    } else {
                        findViewById<AppCompatImageView>(R.id.scoreBadge)?.visibility =
                            View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.scoreBadgeValue)?.visibility =
                            View.VISIBLE
                    }
                }
            } else if (activity?.isPhoneRtl() == true)
                mirrorDrawable(findViewById(R.id.buttonChapterContinue))
        }
        // The entry animation waits 700 ms. The identity check skips it when the holder has been
        // rebound to another chapter by then.
        runDelayedOnUiThread(700L) {
            if (this@ChapterViewHolder.item === item) animateChapterCard(false)
        }
    }

    /**
     * Locked chapters show the dark overlay, a lock icon on a white button, and zero progress.
     */
    private fun showLockedChapter(item: Chapter) {
        val context = itemView.context
        loadImageAndTitle(item, context)
        itemView.apply {
            findViewById<TextView>(R.id.chapterProgressText)?.text = context.getString(R.string.chapter_locked)
            findViewById<ProgressBar>(R.id.progressBarChapterItem)?.progress = 0
            findViewById<ConstraintLayout>(R.id.darkOverlayLockedChapter)?.visibility = View.VISIBLE
            // Every clickable part of the row vibrates and shakes instead of opening the chapter.
            findViewById<CardView>(R.id.card_view).onClick { showLockedVibration(context) }
            findViewById<CardView>(R.id.cardChapterImage).onClick { showLockedVibration(context) }
            findViewById<ImageView>(R.id.buttonChapterContinue)?.let {
                it.setBackgroundResource(R.drawable.button_bg_ovalled_corners_white)
                it.setImageResource(R.drawable.ic_lock_dark)
                it.onClick { showLockedVibration(context) }
            }
        }
        // Runs right away with isLocked true, so the progress bar animates to 0 whatever the
        // chapter's stored progress is.
        animateChapterCard(true)
    }

    /**
     * Gives feedback for a tap on a locked chapter: a device vibration plus a shake of lockIcon.
     */
    private fun showLockedVibration(context: Context) {
        context.startVibration()
        val shake = AnimationUtils.loadAnimation(context, R.anim.shake).also {
            it.reset()
            // With fillAfter false, the icon returns to its original position once the shake ends.
            it.fillAfter = false
        }
        itemView.findViewById<ImageView>(R.id.lockIcon)?.startAnimation(shake)
    }

    /**
     * Rotates the whole view 180° around Y, not just its drawable, and does nothing for a null
     * view.
     */
    fun mirrorDrawable(imageView: ImageView?) {
        imageView?.rotationY = 180f
    }

}
