/*
 * Binds one selectable course row in a list. Each bind compares the row's item with the course
 * currently held in the shared FiltersSetting, marks the match with a check image and dimmed text,
 * and sends taps to the listener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.NewHireCourseStatus

/**
 * The holder keeps the FiltersSetting reference and reads it again at every bind, so a rebind
 * after the selected course changes moves the checkmark.
 */
class NewHireCourseViewHolder(
    itemView: View,
    listener: OnItemClickListener,
    filtersSetting: FiltersSetting
) : GenericAdapter.AbstractViewHolder<NewHireCourseStatus>(
    itemView
) {
    private val onClickListener: OnItemClickListener = listener
    private val setting: FiltersSetting = filtersSetting

    override fun bindItem(item: NewHireCourseStatus) {
        itemView.findViewById<TextView>(R.id.option)?.text = item.name
        // -1L stands for "no course selected", so no row matches unless an item id is itself -1.
        val selectedCourseId = setting.course?.id ?: -1L
        // The matching row shows the selectedImg and fades its label to half opacity. Every other
        // row resets both values, so a recycled row never keeps an earlier selection mark.
        if (item.id == selectedCourseId) {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 0.5f
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 1f
        }
        itemView.onClick {
            onClickListener?.onItemClicked(item)
        }
    }


    /**
     * Callback for row taps. The parameter is nullable, but this holder always passes the bound
     * item.
     */
    interface OnItemClickListener {
        fun onItemClicked(item: NewHireCourseStatus?)
    }
}
