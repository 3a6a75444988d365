/*
 * Binds a CheckListItem in a SectionedAdapter as a completed row. The row shows an HTML title,
 * with the link color taken from the course theme when there is one, and due-date text built from
 * getDaysLeftAndExpired. A connector line is hidden on the last item, and a done button sits on
 * the right. The row is shown only while the item is checked. Tapping the button swaps the radio
 * icon at once, and after one second hands the item to clickListener, which is where the real
 * state change must happen.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.util.getDaysLeftAndExpired
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.getContrastTextColor
import com.pawegio.kandroid.runDelayedOnUiThread
import android.util.TypedValue

class CheckListItemCompletedViewHolder(itemView: View) : SectionedAdapter.AbstractViewHolder<CheckListItem>(itemView) {

	/**
	 * Captured once when the holder is created, so that each bind can restore the layout's own
	 * due-date colors after an expired item has tinted the text red.
	 */
	private val duedateDefaultColors = itemView.findViewById<TextView>(R.id.duedate)?.textColors

	override fun bindItem(item: CheckListItem) {
		val context = this.itemView.context

		this.itemView.findViewById<View>(R.id.checklist_item_connector_line)?.visibility =
			if (this.isLast == true) View.GONE else View.VISIBLE

		// apply the theme from the user course
		getCourseTheme(context)?.let {
			itemView.findViewById<ThemingTextView>(R.id.title)?.setLinkTextColor(it.getContrastTextColor(context, R.color.contrastOnWhite))
		}

		// initialize title
		itemView.findViewById<ThemingTextView>(R.id.title)?.setTextColor(ContextCompat.getColor(context, R.color.black50))
		// The size is given in dip, so the title is 15dp regardless of the size set in the layout.
		itemView.findViewById<ThemingTextView>(R.id.title)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
		itemView.findViewById<ThemingTextView>(R.id.title)?.setHtmlText(item.title)

		// get the days until due date from util function and format and display as text
		val duedateDays = getDaysLeftAndExpired(item.dueDate)
		// Resetting the color before the branches stops a recycled row from keeping the red used
		// for expired dates.
		duedateDefaultColors?.let { itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(it) }
		when {
			// No due date gives empty text.
			duedateDays == null -> {
				itemView.findViewById<TextView>(R.id.duedate)?.text = ""
            }
            // The branches are checked in order, so 0 and 1 get their own strings before the
            // general positive case; for example, 5 gives "5" plus the days string.
            duedateDays == 0 -> {
                itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_today)
            }
            duedateDays == 1 -> {
                itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_a_day_left)
            }
            duedateDays > 0 -> {
                itemView.findViewById<TextView>(R.id.duedate)?.text = duedateDays.toString() + " " + context.getString(R.string.checklist_item_days)
            }
            // Negative counts mean the due date has passed, and both expired branches color the
            // text red.
            duedateDays == -1 -> {
                itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.expired) + " " + context.getString(R.string.checklist_item_a_day_ago)
                itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
            }
            duedateDays < -1 -> {
                // For example, -3 is negated to 3 and shown as expired, "3" and the days-ago
                // string.
                itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.expired) + " " + (duedateDays * -1).toString() + " " + context.getString(R.string.new_hire_days_ago)
                itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
            }
            else -> {
                itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_1_day)
			}
		}

		// if 'checked' is true show the item and check the button, else hide it and uncheck the button
		if (item.checked) {
			// A completed row is visible only while its item is checked and is hidden otherwise.
			itemView.visibleOrGone(true, false)
			itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
        } else {
            itemView.visibleOrGone(false, false)
            itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
        }

		// send click event to the click listener
		itemView.findViewById<ImageView>(R.id.doneButton)?.setOnClickListener {

			// Handle click visually
			if (item.checked) {
				// This only flips the icon; item.checked itself is left unchanged here.
				itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
			} else {
				itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
			}

			// Handle click after a delay
			runDelayedOnUiThread(1000L) {
				clickListener?.onClicked(item)
			}
		}

	}
}
