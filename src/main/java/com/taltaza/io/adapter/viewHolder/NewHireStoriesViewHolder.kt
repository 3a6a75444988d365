/*
 * Binds a story row with a title, an animated circular progress gauge, an optional score line and
 * a thumbnail. When progress is present, setProgressGauge colors the gauge and its percentage
 * label by completion. It then counts both up from zero after a short delay while a separate
 * animation runs on the gauge container's alpha. The score text is hidden first on each bind and
 * shown only for a non-zero achieved score. The image and click handling match the other course
 * rows.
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
import com.taltaza.io.models.NewHireStory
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

class NewHireStoriesViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireStory>(
    itemView
) {
    /**
     * Styles and animates the gauge for a completion value that is expected to be 0 to 100.
     */
    private fun setProgressGauge(
        completionPercentage: Int,
        context: Context,
        itemView: View
    ) {
        // Gives both the base arc and the progress arc round stroke ends, found by their feature
        // names.
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).findFeature("ScGauge_Base")?.painter?.strokeCap = Paint.Cap.ROUND
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).findFeature("ScGauge_Progress")?.painter?.strokeCap = Paint.Cap.ROUND

        // Exactly 100 uses completedBarColor. Any other value, such as 99, uses
        // inCompletedBarColor. The pointer, progress arc and percentage text all share this color.
        val color = context.let {
            ContextCompat.getColor(
                it,
                if (completionPercentage == 100) R.color.completedBarColor else R.color.inCompletedBarColor
            )
        }
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).pointersColors = intArrayOf(color)
        itemView.findViewById<ScArcGauge>(R.id.courseProgress).progressColors = intArrayOf(color)
        itemView.findViewById<TextView>(R.id.progressPercentage).setTextColor(color)

        val animator = ValueAnimator.ofInt(0, completionPercentage)
        // The duration scales with the value, for example 75 gives 75*1000/100 = 750 ms. Integer
        // division truncates, so 7 gives 70 ms.
        animator.duration = (completionPercentage * 1000 / 100).toLong()
        // On each frame this writes the animated value to the gauge's high value, offset by -1,
        // and to the label as text with a percent sign. For example, 40 gives a high value of 39f
        // and the text "40%".
        animator.addUpdateListener { animation ->
            val progress = animation.animatedValue as Int
            itemView.findViewById<ScArcGauge>(R.id.courseProgress)?.setHighValue(progress.toFloat() - 1)
            itemView.findViewById<TextView>(R.id.progressPercentage)?.text =
                progress.toString() + "%"
        }
        // After 100 ms, the count-up starts together with the project's animate helper, which runs
        // on the gauge view's alpha with the arguments 1f, 0.75f and 200f.
        runDelayed(100L) {
            animator.start()
            animate(
                context,
                itemView.findViewById<View>(R.id.gauge),
                1f,
                0.75f,
                200f,
                DynamicAnimation.ALPHA
            ).start()
        }
    }


    override fun bindItem(item: NewHireStory) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.title

        // Progress is truncated to Int, so 66.9 becomes 66. A null progress skips the animation
        // and makes the gauge invisible but keeps its space. The let block returns Unit, so the
        // run branch runs only for null.
        item.progress?.toInt()?.let {
            itemView.findViewById<ScArcGauge>(R.id.courseProgress)?.visibility = View.VISIBLE
            setProgressGauge(it, itemView.context, itemView)
        }
            ?: run { itemView.findViewById<ScArcGauge>(R.id.courseProgress)?.visibility = View.INVISIBLE }

        // The score is reset to GONE before the check, so rows with no score or a zero score never
        // show a score left over from an earlier item.
        itemView.findViewById<ThemingTextView>(R.id.courseScore)?.visibility = View.GONE
        // achievedScore is truncated to Int. For example, 8.6 with totalScore 10 gives "8/10"
        // followed by the localized points string.
        item.achievedScore?.toInt()?.also {
            if (it != 0) {
                itemView.findViewById<ThemingTextView>(R.id.courseScore)?.text =
                    "$it/${item.totalScore} ${itemView.context.getString(R.string.points)}"
                itemView.findViewById<ThemingTextView>(R.id.courseScore)?.visibility = View.VISIBLE
            }
        }

        // A non-null image hides the placeholder and loads a 50dp center-cropped, 4dp-rounded
        // thumbnail with a crossfade, using the sun drawable while loading or on error.
        if (item.image != null) {
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.GONE
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.image))
                .apply(
                    RequestOptions().override(
                        getDpiTopx(50),
                        getDpiTopx(50)
                    ).placeholder(R.drawable.placeholder_image_sun)
                        .error(R.drawable.placeholder_image_sun)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(getDpiTopx(4))
                        )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(
                    itemView.findViewById<AppCompatImageView>(R.id.courseImage)
                )
        } else {
            // Clearing the image view cancels any pending load so a recycled row does not later
            // show the previous story's image.
            itemView.findViewById<AppCompatImageView>(R.id.courseImage)?.let { Glide.with(itemView.context).clear(it) }
            itemView.findViewById<LinearLayout>(R.id.placeholderView)?.visibility = View.VISIBLE
        }

        // The click listener is reassigned on each bind and captures the current story.
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }


}
