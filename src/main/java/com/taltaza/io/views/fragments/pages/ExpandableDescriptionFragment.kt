/*
 * Adds a read-more toggle to pages built on this fragment: once the view exists, it finds the
 * description, a toggle row, its chevron icon and its label, and shows the row only when the
 * laid-out text runs past its line limit. Each tap swaps the label and chevron, then toggles the
 * description.
 */
package com.taltaza.io.views.fragments.pages

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.extensions.afterMeasured
import com.taltaza.io.views.widgets.ThemingTextView

/**
 * Fragment for expandable descriptions
 */
open class ExpandableDescriptionFragment : BasicPageFragment() {

    /**
     * Initialize the expandability
     */
    private fun initExpandableDescription(view: View?) {
        view?.let {
            // If any of the four views is missing from the layout, setup stops and the toggle
            // keeps whatever visibility the layout gave it.
            val descriptionView = it.findViewById<ThemingTextView>(
                com.taltaza.io.roland.R.id.descriptionView
            ) ?: return

            val toggleComponent = view.findViewById<LinearLayout>(com.taltaza.io.roland.R.id.button_toggle)
                ?: return

            val readMoreIcon = view.findViewById<AppCompatImageView>(R.id.readMoreIconRanking)
                ?: return

            val readMoreText = view.findViewById<AppCompatTextView>(R.id.readMoreTextRanking)
                ?: return

            // Hide the toggle if the description is not visible
            if (descriptionView.visibility == View.GONE) {
                toggleComponent.visibility = View.GONE
                return
            }

            readMoreText.text = getString(R.string.read_more)

            // lineCount is only meaningful once the text is laid out, so the check runs in
            // afterMeasured; for example, 7 lines against maxLines 4 shows the toggle.
            descriptionView.afterMeasured {
                if (descriptionView.lineCount > descriptionView.maxLines) {
                    toggleComponent.visibility = View.VISIBLE
                    toggleComponent.setOnClickListener {
                        // Label and icon are picked from the state before toggle runs, so an
                        // expanded description gets read-more and a down chevron as it collapses.
                        val animationRes = if (descriptionView.isExpanded) {
                            readMoreText.text = getString(R.string.read_more)
                            R.drawable.ic_chevron_down
                        } else {
                            readMoreText.text = getString(R.string.read_less)
                            R.drawable.ic_chevron_up
                        }

                        readMoreIcon.setImageResource(animationRes)
                        descriptionView.toggle()
                    }
                } else {
                    toggleComponent.visibility = View.GONE
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initExpandableDescription(view)
    }
}
