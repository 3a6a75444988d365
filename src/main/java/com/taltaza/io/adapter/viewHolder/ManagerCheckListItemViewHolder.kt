/*
 * Binds one manager checklist entry in a sectioned list: the assignee's name, job title and round
 * avatar, the item's HTML title, a due-date label and a done toggle. The due-date text and colour
 * come from the day difference returned by getDaysLeftAndExpired. On every bind, the default
 * colours captured at construction are restored first, so a red expired label does not carry over
 * to a reused row. Tapping the toggle swaps the icon at once and reports the item to clickListener
 * one second later.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.taltaza.io.R
import com.taltaza.io.adapter.SectionedAdapter
import com.taltaza.io.extensions.HtmlTextView
import com.taltaza.io.getCourseTheme
import com.taltaza.io.models.ManagerCheckListItem
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.getDaysLeftAndExpired
import com.taltaza.io.views.widgets.ThemingTextView

import com.pawegio.kandroid.runDelayedOnUiThread

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import android.util.TypedValue

class ManagerCheckListItemViewHolder(itemView: View) : SectionedAdapter.AbstractViewHolder<ManagerCheckListItem>(itemView) {

    /**
     * Read once from the inflated layout, before any bind has recoloured the label.
     */
    private val defaultDueDateColors = itemView.findViewById<TextView?>(R.id.duedate)?.textColors

    override fun bindItem(item: ManagerCheckListItem) = with(item)
    {
        val context = itemView.context

        // A null isLast counts as not last, so the connector stays visible.
        itemView.findViewById<View?>(R.id.checklist_item_connector_line)?.visibility = if (isLast == true) View.GONE else View.VISIBLE
        // The title's link colour is taken from the course theme only when a theme exists.
        getCourseTheme(context)?.let { courseTheme ->
            itemView.findViewById<ThemingTextView?>(R.id.title)?.setLinkTextColor(courseTheme.getContrastTextColor(context, R.color.contrastOnWhite))
        }

        itemView.findViewById<HtmlTextView?>(R.id.checklistProfileName)?.text = "${item.user.firstName} ${item.user.lastName}"
        itemView.findViewById<TextView?>(R.id.checklistProfileJobTitle)?.text = item.user.jobTitle

        // Loads a round-cropped avatar; the gray account icon shows while loading and on failure.
        Glide.with(context)
                .load(GlideUrlWithQueryParameter(item.user.imageUrl))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_account_gray).error(R.drawable.ic_account_gray))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.checklistProfileImage))

        itemView.findViewById<ThemingTextView>(R.id.title)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        itemView.findViewById<HtmlTextView?>(R.id.title)?.setHtmlText(item.checklistitem.title)

        defaultDueDateColors?.let { itemView.findViewById<TextView?>(R.id.duedate)?.setTextColor(it) }
        // Cases are checked in order, so -1 is caught before the range below, and that range
        // handles -2 and lower. For example, -3 reads as expired 3 days ago, in red. Values of 2
        // and up fall to else, so 4 gives "4" followed by the days string. Null leaves the label
        // empty.
        when (val daysLeftAndExpired = getDaysLeftAndExpired(item.checklistitem.dueDate)) {
            null -> itemView.findViewById<TextView?>(R.id.duedate)?.text = ""
            0 -> itemView.findViewById<TextView?>(R.id.duedate)?.text = context.getString(R.string.checklist_item_today)
            1 -> itemView.findViewById<TextView?>(R.id.duedate)?.text = context.getString(R.string.checklist_item_a_day_left)
            -1 -> {
                itemView.findViewById<TextView?>(R.id.duedate)?.text = "${context.getString(R.string.expired)} ${context.getString(R.string.checklist_item_a_day_ago)}"
                itemView.findViewById<TextView?>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
            }
            in -1 downTo Int.MIN_VALUE -> {
                itemView.findViewById<TextView?>(R.id.duedate)?.text = "${context.getString(R.string.expired)} ${daysLeftAndExpired?.times(-1)} ${context.getString(R.string.new_hire_days_ago)}" // set diff to positive sign
                itemView.findViewById<TextView?>(R.id.duedate)?.setTextColor(ContextCompat.getColor(context, R.color.red_title))
            }
            else -> itemView.findViewById<TextView?>(R.id.duedate)?.text = "$daysLeftAndExpired ${context.getString(R.string.checklist_item_days)}"
        }

        when (item.checklistitem.checked) {
            // The icon follows the model's checked flag on every bind, so a recycled row shows
            // this item's state.
            true -> itemView.findViewById<ImageView?>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
            else -> itemView.findViewById<ImageView?>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
        }

        // A tap flips only the icon right away. item.checklistitem.checked is not changed here,
        // and the model update is left to clickListener, passed through runDelayedOnUiThread with 1000L.
        itemView.findViewById<ImageView?>(R.id.doneButton)?.setOnClickListener {
            when (item.checklistitem.checked) {
                true -> itemView.findViewById<ImageView?>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
                else -> itemView.findViewById<ImageView?>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
            }

            // The callback runs on the UI thread after 1000 ms and receives the item captured at
            // this bind.
            runDelayedOnUiThread(1000L, {
                clickListener?.onClicked(item)
            })

        }

        return@with
    }
}
