/*
 * Draws one selectable group chip whose look follows its checked flag and passes taps to the base
 * holder's clickListener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.GroupItem

class GroupItemViewHolder constructor(itemView: View) :
    GenericAdapter.AbstractViewHolder<GroupItem>(itemView) {

    override fun bindItem(item: GroupItem) {
        val context = itemView.context

        itemView.findViewById<TextView>(R.id.title)?.apply {
            text = item.title
        }

        // checked is compared with true, so null counts as unchecked: a checked chip gets the blue
        // background and white text, any other the white background and black70 text.
        if (item.checked == true) {
            itemView.findViewById<ImageView>(R.id.groupItemBackground)
                ?.setImageResource(R.drawable.button_bg_ovalled_corners_blue)

            itemView.findViewById<TextView>(R.id.title)?.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            itemView.findViewById<ImageView>(R.id.groupItemBackground)
                ?.setImageResource(R.drawable.button_bg_ovalled_corners_white)

            itemView.findViewById<TextView>(R.id.title)?.setTextColor(ContextCompat.getColor(context, R.color.black70))
        }

        // The tap only reports the item; this holder changes the chip's look only inside bindItem.
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }
}
