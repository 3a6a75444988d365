/*
 * Binds one option in a performance filter list and marks the option equal to the performance
 * already chosen in the filter settings. The chosen row shows a check image and dims its label to
 * half opacity. A tap anywhere on the row passes the item to the supplied listener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.FiltersSetting
import com.taltaza.io.models.Performance

class PerformanceViewHolder(itemView: View, listener: OnItemClickListener, filtersSetting: FiltersSetting): GenericAdapter.AbstractViewHolder<Performance>(itemView) {

    private val onClickListener: OnItemClickListener = listener
    private val setting: FiltersSetting = filtersSetting

    override fun bindItem(item: Performance) {
        val context = itemView.context
        if (item == setting.performance) {
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 0.5f
        } else {
            // INVISIBLE rather than GONE keeps the check image's space, so labels stay aligned
            // whether or not a row is selected.
            itemView.findViewById<AppCompatImageView>(R.id.selectedImg)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.option)?.alpha = 1.0f
        }
        // Only `NeedAttention` gets a localized label, and every other option shows its plain
        // `name`.
        if (item == Performance.NeedAttention) {
            itemView.findViewById<TextView>(R.id.option)?.text = context.getString(R.string.need_attention)
        } else {
            itemView.findViewById<TextView>(R.id.option)?.text = item.name
        }

        itemView.onClick {
            onClickListener?.onItemClicked(item)
        }
    }

    /**
     * Implemented by whoever owns the list, to receive the performance option that the user
     * tapped.
     */
    interface OnItemClickListener {
        fun onItemClicked(item: Performance)
    }
}
