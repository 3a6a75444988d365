/*
 * Binds a NewHireCourseStatus to a row with an arc gauge for progress, an optional score label, a
 * thumbnail and a click handler. bindItem fills the name and calls setProgressGauge only when
 * progress is present. Otherwise the gauge is left untouched in this bind. setProgressGauge rounds
 * the gauge ends and picks the completed or incomplete colour. It then counts the gauge and
 * percentage text up from 0 to the value, starting 100 ms later together with an alpha animation
 * on the gauge view. The score label is reset to hidden on every bind and shown again only for a
 * nonzero achieved score. Image handling matches the checklist course row, but here a tap is
 * passed to clickListener instead of opening an activity.
 */
package com.taltaza.io.adapter.viewHolder

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.animate
import com.taltaza.io.views.widgets.ThemingTextView
import com.sccomponents.gauges.ScArcGauge

import com.pawegio.kandroid.runDelayed

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class NewHireCourseStatusViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(itemView) {

    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.name

        if (item.progress != null) {
            val progress = item.progress.toInt()
            val context = itemView.context
            setProgressGauge(progress, context, itemView)
        }

        // The label is hidden before the score check so that a recycled row does not keep a
        // previous course's score.
        itemView.findViewById<ThemingTextView>(R.id.courseScore)?.visibility = View.GONE
        if(item.achievedScore != null) {
            val achievedScore = item.achievedScore.toInt()
            // A score of 0 leaves the label hidden. For 7 of 10 the label reads "7/10"
            // followed by the points string.
            if(achievedScore != 0) {
                itemView.findViewById<ThemingTextView>(R.id.courseScore)
                        ?.text = "$achievedScore/${item.totalScore} ${itemView.context.getString(R.string.points)}"
                itemView.findViewById<ThemingTextView>(R.id.courseScore)?.visibility = View.VISIBLE
            }
        }

        // When there is an image, the placeholder is hidden and a 50 dp, centre-cropped thumbnail
        // with 4 dp rounded corners is cross-faded in. Without an image, the pending load is
        // cleared and the placeholder is shown.
        if (item.image != null) {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.GONE
            Glide.with(itemView.context).load(GlideUrlWithQueryParameter(item.image))
                .apply(RequestOptions().override(50.getDpiTopx(), 50.getDpiTopx())
                    .placeholder(R.drawable.placeholder_image_sun).error(R.drawable.placeholder_image_sun)
                    .transform(CenterCrop(), RoundedCorners(4.getDpiTopx())))
                .transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<AppCompatImageView>(R.id.courseImage))
        } else {
            // Clearing cancels any earlier load still aimed at this recycled ImageView before the
            // placeholder is shown.
            itemView.findViewById<AppCompatImageView>(R.id.courseImage)?.let { Glide.with(itemView.context).clear(it) }
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }

        // If no clickListener is set, the tap does nothing.
        itemView.setOnClickListener {
            clickListener?.onClicked(item)
        }
    }

    private fun setProgressGauge(currentProgress: Int, context: Context, itemView: View) {
        // The base and progress arcs are found by their feature names, and both get round stroke
        // ends. The ?. skips a feature that is not found.
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).findFeature("ScGauge_Base")?.painter?.strokeCap = Paint.Cap.ROUND
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).findFeature("ScGauge_Progress")?.painter?.strokeCap = Paint.Cap.ROUND

        // Only exactly 100 gets the completed colour.
        val color = if (currentProgress == 100) R.color.completedBarColor else R.color.inCompletedBarColor
        val colorInt = ContextCompat.getColor(context, color)

        // The pointer, the progress arc and the percentage text all get the same colour, so they
        // always match.
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).pointersColors = intArrayOf(colorInt)
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).progressColors = intArrayOf(colorInt)

        itemView.findViewById<TextView>(R.id.progressPercentage).setTextColor(colorInt)

        val animator = ValueAnimator.ofInt(0, currentProgress).apply {
            // The duration is 10 ms per percent in integer math, so 40 runs for 400 ms.
            duration = (currentProgress * 1000 / 100).toLong()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Int
                // highValue is set to one less than the animated value, so a frame at 50 sets 49f
                // while the text reads 50%.
                itemView.findViewById<ScArcGauge>(R.id.courseProgress)?.highValue = progress.toFloat() - 1
                itemView.findViewById<TextView>(R.id.progressPercentage)?.text = "$progress%"
            }
        }

        // Start the gauge animation after a short delay
        runDelayed(100) {
            animator.start()
            // animate is given the gauge view and the ALPHA property and runs alongside the gauge
            // count-up.
            animate(context, itemView.findViewById(R.id.gauge), 1f, .75f, 200f,
                    DynamicAnimation.ALPHA).start()
        }
    }

    /**
     * These are plain vals rather than const, so Java code reads them through getters on the
     * Companion object.
     */
    companion object {
        val NEW_HIRE_COURSE_STATUS_KEY = "course_status_obj"
        val NEW_HIRE_COURSE_STATUS_ID_KEY = "course_status_id"
    }
}
