/*
 * Renders one CourseStatus option in a filter list, marking it when it equals the status held in
 * the shared FiltersSetting and sending taps to a listener. The setting is only read here, so the
 * mark reflects it as of each bind, and the listener decides what a tap changes.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.CourseStatus
import com.taltaza.io.models.FiltersSetting

class CourseStatusViewHolder constructor(
    itemView: View,
    listener: OnItemClickListener,
    filtersSetting: FiltersSetting
) : GenericAdapter.AbstractViewHolder<CourseStatus>(itemView) {

    private val onClickListener: OnItemClickListener = listener
    private val setting: FiltersSetting = filtersSetting

    override fun bindItem(item: CourseStatus) {
        val context = itemView.context

        // The currently selected status is marked and its label dimmed
        if (item == setting.courseStatus) {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 0.5f
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the label sits in the
            // same place whether or not the row is selected; both branches reset visibility and
            // alpha so a rebound view does not keep the previous row's look.
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 1f
        }

        // Only the four listed statuses get a label; any other value leaves the option text as it
        // was.
        when (item) {
            CourseStatus.AllStatuses -> {
                itemView.findViewById<TextView>(R.id.option)?.text =
                    context.getString(R.string.all_statuses)
            }
            CourseStatus.NotStarted -> {
                itemView.findViewById<TextView>(R.id.option)?.text =
                    context.getString(R.string.non_started)
            }
            CourseStatus.InProgress -> {
                itemView.findViewById<TextView>(R.id.option)?.text =
                    context.getString(R.string.in_progress)
            }
            CourseStatus.Finished -> {
                itemView.findViewById<TextView>(R.id.option)?.text =
                    context.getString(R.string.finished)
            }
            else -> {}
        }

        itemView.onClick {
            onClickListener.onItemClicked(item)
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(item: CourseStatus)
    }
}
