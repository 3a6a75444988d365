/*
 * Binds one start-date option in a filter list. It marks the option selected when it equals the
 * start date in the FiltersSetting passed in, labels it, and reports taps through
 * OnItemClickListener. The holder only reads the setting and never changes it.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.StartDate

class StartDateViewHolder(
    itemView: View,
    private val onClickListener: OnItemClickListener,
    private val setting: FiltersSetting
) : GenericAdapter.AbstractViewHolder<StartDate>(itemView) {
    override fun bindItem(item: StartDate) {
        val ctx = itemView.context

        // The selected option shows its check mark with the text dimmed to half opacity. Other
        // options use INVISIBLE rather than GONE, so the icon keeps its space and labels line up
        // across rows.
        if (item == setting.startDate) {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 0.5f
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 1f
        }

        // Only ComingSevenDays and ComingThirtyDays use localized strings. Every other option
        // shows its name as is.
        if (item == StartDate.ComingSevenDays) {
            itemView.findViewById<TextView>(R.id.option)?.text =
                ctx.getString(R.string.coming_seven_days)
        } else if (item == StartDate.ComingThirtyDays) {
            itemView.findViewById<TextView>(R.id.option)?.text =
                ctx.getString(R.string.coming_thirty_days)
        } else {
            itemView.findViewById<TextView>(R.id.option)?.text = item.name
        }

        // The tapped item goes to the listener. The selection mark changes only after the holder
        // is bound again against an updated setting.
        itemView.onClick {
            onClickListener.onItemClicked(item)
        }
    }

    /**
     * Implemented by the owner of the list to receive the chosen StartDate.
     */
    interface OnItemClickListener {
        fun onItemClicked(item: StartDate)
    }
}
