/*
 * Binds one HR form section's progress into a check-in list row with a title, a percentage label,
 * a progress bar and a go button that opens the form activity for that section. bindItem first
 * calls resetUi to undo opacity and colour filters left on the recycled row by an earlier binding,
 * then fills the text and bar, picks a visual state from the progress value, and attaches the
 * click listener. It ends by rotating the button when the fragment reports a right-to-left layout.
 * The fragment is kept so the activity can be started from it.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.isPhoneRtl
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.viewmodel.HrFormProgress
import com.taltaza.io.views.activities.HrFormActivity
import com.taltaza.io.views.fragments.CheckInFragment

import com.bumptech.glide.Glide

class HrFormCheckInSectionViewHolder(itemView: View, val fragment: CheckInFragment) :
    GenericAdapter.AbstractViewHolder<HrFormProgress>(itemView) {

    /**
     * Restores full opacity and clears the progress drawable's colour filter; the tint list from
     * showActiveSection and the button rotation are not touched here.
     */
    private fun resetUi() {
        itemView.findViewById<TextView>(R.id.sectionTitle)?.apply {
            alpha = 1f
        }
        itemView.findViewById<TextView>(R.id.sectionProgress)?.apply {
            alpha = 1f
        }
        itemView.findViewById<ImageView>(R.id.buttonOpenHrForm).apply {
            alpha = 1f
        }
        // Removes the checkmark filter that showCompletedSection may have applied when this row
        // showed another section.
        itemView.findViewById<ProgressBar>(R.id.hrFormProgress)?.progressDrawable?.clearColorFilter()
    }

    /**
     * Dims title, percentage and button to half opacity for a section that is not yet started,
     * while still loading the active go icon.
     */
    private fun showNewSection() {
        itemView.findViewById<TextView>(R.id.sectionTitle)?.apply {
            alpha = 0.5f
        }
        itemView.findViewById<TextView>(R.id.sectionProgress)?.apply {
            alpha = 0.5f
        }
        itemView.findViewById<ImageView>(R.id.buttonOpenHrForm).apply {
            alpha = 0.5f
            Glide.with(itemView.context)
                .load(R.drawable.ic_go_button_active)
                .into(this)
        }
    }

    private fun showActiveSection() {
        Glide.with(itemView.context)
            .load(R.drawable.ic_go_button_active)
            .into(itemView.findViewById<ImageView>(R.id.buttonOpenHrForm))
        // Uses the course theme's contrast colour and falls back to the R.color.contrast resource
        // when getCourseTheme or getContrastColor yields null.
        val c = itemView.context.getCourseTheme()
            ?.getContrastColor(itemView.context, R.color.contrast)
            ?: ContextCompat.getColor(itemView.context, R.color.contrast)
        itemView.findViewById<ProgressBar>(R.id.hrFormProgress).apply {
            progressTintList = ColorStateList.valueOf(c)
            // SRC_IN replaces the bar's own colour with the tint, so the bar shows exactly colour
            // c.
            progressTintMode = PorterDuff.Mode.SRC_IN
        }
    }

    /**
     * Swaps in the completed icon and recolours the whole progress drawable with the checkmark
     * colour.
     */
    private fun showCompletedSection() {
        Glide.with(itemView.context)
            .load(R.drawable.ic_completed_button)
            .into(itemView.findViewById<ImageView>(R.id.buttonOpenHrForm))

        itemView.findViewById<ProgressBar>(R.id.hrFormProgress)?.apply {
            progressDrawable?.setColorFilter(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.checkmark
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    override fun bindItem(item: HrFormProgress) {
        resetUi()

        itemView.findViewById<TextView>(R.id.sectionTitle)?.apply {
            text = item.sectionName
        }
        itemView.findViewById<TextView>(R.id.sectionProgress)?.apply {
            text = "${item.progress}%"
        }
        itemView.findViewById<ProgressBar>(R.id.hrFormProgress).progress = item.progress

        // For example, progress 0 on the first row shows it as active and on later rows shows it
        // dimmed, 45 is active, and 100 is completed; a value outside 0 to 100 matches no branch
        // and keeps the reset look. isFirst() is compared with true, so a null result counts as
        // not first.
        when (item.progress) {
            0 -> if (isFirst() == true) {
                showActiveSection()
            } else {
                showNewSection()
            }
            in 1..99 -> showActiveSection()
            100 -> showCompletedSection()
        }

        itemView.findViewById<ImageView>(R.id.buttonOpenHrForm)?.apply {
            setOnClickListener {
                val intent = Intent(itemView.context, HrFormActivity::class.java)
                // The section id travels under the "open_category" extra so HrFormActivity
                // receives which section to open.
                intent.putExtra("open_category", item.sectionId)
                fragment.startActivity(intent)
            }
        }

        // Left-to-right layouts stop here and keep the button unrotated.
        if (fragment.isPhoneRtl().not())
            return

        // Mirror the arrow button for right-to-left layouts
        itemView.findViewById<ImageView>(R.id.buttonOpenHrForm).apply {
            this?.rotation = 180f
        }
    }
}
