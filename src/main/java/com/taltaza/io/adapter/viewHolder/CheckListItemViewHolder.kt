/*
 * Binds one checklist entry into a row: hides the connector line on the last row, styles the title
 * with the course theme, shows the due date as relative text, and draws a done indicator that
 * toggles on tap and reports the tap to the base class's clickListener. Two pieces of state carry
 * across bindings of a recycled holder. defaultDueDateColors, read once at construction, restores
 * the due-date color before expired items turn it red. The doneButton tag ("1" or "0") records
 * which icon is showing, so the click handler can flip it without reading the item again.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.util.getDaysLeftAndExpired
import com.taltaza.io.views.widgets.ThemingTextView
import androidx.core.content.ContextCompat
import android.util.TypedValue

class CheckListItemViewHolder(itemView: View) : SectionedAdapter.AbstractViewHolder<CheckListItem>(itemView){

    /**
     * Read before any binding, so it holds the layout's own colors rather than a red set for an
     * expired item; if the layout has no duedate view it stays null and the color reset is
     * skipped.
     */
    private val defaultDueDateColors = itemView.findViewById<TextView>(R.id.duedate)?.textColors

    override fun bindItem(item: CheckListItem) {
        val context = itemView.context

        // Comparing with true lets a null isLast count as not last, which keeps the line visible.
        itemView.findViewById<View>(R.id.checklist_item_connector_line)?.visibility = if (isLast == true) View.GONE else View.VISIBLE

        val theme = context.getCourseTheme()
        // With no course theme, the link color is not set here, so it keeps whatever the layout or
        // an earlier binding left.
        if (theme != null) {
            itemView.findViewById<ThemingTextView>(R.id.title)?.setLinkTextColor(theme.getContrastTextColor(context, R.color.contrastOnWhite))
        }

        itemView.findViewById<ThemingTextView>(R.id.title)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)

        itemView.findViewById<ThemingTextView>(R.id.title)?.setHtmlText(item.title)

        // A recycled holder may still show red from an expired item, so the default colors are put
        // back before the branches below pick the text.
        defaultDueDateColors?.let { itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(it) }
        // Null gives empty text. 0 and 1 use fixed strings. A larger positive value such as 5
        // gives "5 " plus the days string. -1 gives a fixed expired text. A value such as -3 is
        // negated to "3" between the expired and days-ago strings; both expired cases also turn
        // the text red.
        val daysLeft = getDaysLeftAndExpired(item.dueDate)
        if(daysLeft == null)  {
            itemView.findViewById<TextView>(R.id.duedate)?.text = ""
        }else if(daysLeft == 0) {
            itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_today)
        }else if(daysLeft == 1) {
            itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_a_day_left)
        }else if(daysLeft > 0) {
            itemView.findViewById<TextView>(R.id.duedate)?.text = daysLeft.toString() + " " +context.getString(R.string.checklist_item_days)
        }else if(daysLeft == -1) {
            itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.expired) +" " + context.getString(R.string.checklist_item_a_day_ago)
            itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
        }else if(daysLeft < -1) {
            itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.expired) + " " + (daysLeft * -1).toString() + " " + context.getString(R.string.new_hire_days_ago)
            itemView.findViewById<TextView>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
        }else{
            itemView.findViewById<TextView>(R.id.duedate)?.text = context.getString(R.string.checklist_item_1_day)
        }

        // The tag mirrors the icon shown, so the click handler below knows which state to flip to.
        if(item.checked){
            itemView.findViewById<ImageView>(R.id.doneButton)?.tag = "1"
            itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
        }else{
            itemView.findViewById<ImageView>(R.id.doneButton)?.tag = "0"
            itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
        }

        // Only the tag and icon change here; item.checked is not updated in this holder, so a
        // later bind draws the icon from item.checked again.
        itemView.findViewById<ImageView>(R.id.doneButton)?.setOnClickListener {
            if(itemView.findViewById<ImageView>(R.id.doneButton).tag == "1"){
                itemView.findViewById<ImageView>(R.id.doneButton)?.tag = "0"
                itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
            }else{

                itemView.findViewById<ImageView>(R.id.doneButton)?.tag = "1"
                itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
            }

            // clickListener may be null; the icon still toggles even when nobody is told.
            clickListener?.onClicked(item)
        }
    }

}
