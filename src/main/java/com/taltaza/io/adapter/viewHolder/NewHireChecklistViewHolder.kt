package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.util.getDaysLeft

class NewHireChecklistViewHolder(itemView: View, private val toDoItem: Boolean) : GenericAdapter.AbstractViewHolder<CheckListItem>(itemView) {

    override fun bindItem(item: CheckListItem) {
        // Done items get the done background colour and have their title and due date dimmed to
        // half opacity.
        if(!toDoItem) {
            itemView.findViewById<CardView>(R.id.checklistItemView)
                    ?.setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.newHireChecklistDoneBg))
            itemView.findViewById<HtmlTextView>(R.id.checklistTitle)?.alpha = 0.5f
            itemView.findViewById<TextView>(R.id.checklistDueDate)?.alpha = 0.5f
        }

        itemView.findViewById<HtmlTextView>(R.id.checklistTitle)?.setHtmlText(item.title)

        // getDaysLeft can return null, and that case leaves the due-date label empty.
        val daysLeft = getDaysLeft(item.dueDate)
        val context = itemView.context
        when {
            daysLeft == null -> {
                itemView.findViewById<TextView>(R.id.checklistDueDate)?.text = ""
            }
            // Only exactly 1 uses the singular string. Every other number, including 0, is printed
            // before the plural string, so 3 becomes "3 " followed by that string.
            daysLeft == 1 -> {
                itemView.findViewById<TextView>(R.id.checklistDueDate)?.text = context.getString(R.string.checklist_item_1_day)
            }
            else -> {
                itemView.findViewById<TextView>(R.id.checklistDueDate)?.text =
                        "$daysLeft ${context.getString(R.string.checklist_item_days)}"
            }
        }
    }
}
