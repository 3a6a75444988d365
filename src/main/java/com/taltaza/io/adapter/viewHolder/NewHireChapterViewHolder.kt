/*
 * Binds a NewHireChapter to a list row by showing its title and, when it has a progress value, a
 * progress bar and percentage label. bindItem decides whether the bar is shown and hands the
 * integer progress to setProgress. setProgress colours the bar and label by completion, then
 * counts both up from 0 to the value. The count starts 100 ms later, together with an alpha
 * animation on the gauge view. Rows without progress hide the bar as INVISIBLE, so it still takes
 * up its layout space.
 */
package com.taltaza.io.adapter.viewHolder

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.NewHireChapter
import com.taltaza.io.util.animate
import com.taltaza.io.views.widgets.ThemingTextView

import com.pawegio.kandroid.runDelayed

class NewHireChapterViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<NewHireChapter>(itemView) {

    override fun bindItem(item: NewHireChapter) {
        itemView.findViewById<TextView>(R.id.courseName)?.text = item.title
        // With no progress, the animation path is skipped entirely and only the bar is hidden.
        if(item.progress != null) {
            val progress = item.progress.toInt()
            val context = itemView.context
            itemView.findViewById<ProgressBar>(R.id.courseProgress)?.visibility = View.VISIBLE
            setProgress(progress, context, itemView)
        } else {
            itemView.findViewById<ProgressBar>(R.id.courseProgress)?.visibility = View.INVISIBLE
        }
    }

    private fun setProgress(currentProgress: Int, context: Context, itemView: View) {
        // The label shows the final percentage until the delayed animator starts and rewrites it
        // frame by frame from 0%.
        itemView.findViewById<ThemingTextView>(R.id.courseScore)?.text = "$currentProgress%"

        val bar = itemView.findViewById<ProgressBar>(R.id.courseProgress)

        // Only exactly 100 gets the completed colour, so 99 is still drawn with the incomplete
        // colour.
        val color = if (currentProgress == 100) R.color.completedBarColor else R.color.inCompletedBarColor
        // SRC_IN replaces the drawable's colours with the chosen one while keeping its shape, so
        // the whole bar takes that colour.
        bar?.progressDrawable?.setColorFilter(
                ContextCompat.getColor(context, color), android.graphics.PorterDuff.Mode.SRC_IN)

        itemView.findViewById<ThemingTextView>(R.id.courseScore).setTextColor(ContextCompat.getColor(context, color))

        val animator = ValueAnimator.ofInt(0, currentProgress).apply {
            // The duration is 10 ms per percent in integer math, so 75 runs for 750 ms and 0 runs
            // for 0 ms.
            duration = (currentProgress * 1000 / 100).toLong()
            // Each animation frame writes the current value to both the bar and the label, keeping
            // them in step.
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Int
                itemView.findViewById<ProgressBar>(R.id.courseProgress)?.progress = progress
                itemView.findViewById<ThemingTextView>(R.id.courseScore)?.text = "$progress%"
            }
        }

        // Start the progress animation after a short delay
        runDelayed(100) {
            // animate is given the gauge view and the ALPHA property and runs alongside the
            // count-up.
            animator.start()
            animate(context, itemView.findViewById(R.id.gauge), 1f, .75f, 200f,
                    DynamicAnimation.ALPHA).start()
        }
    }
}
