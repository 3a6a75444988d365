/*
 * Binds a FilterUser to a selectable row showing first name, job title and a circular avatar
 * loaded with Glide. A radio icon reflects item.selected. A tap on the row passes the user to
 * clickListener, and the holder itself never changes the icon on tap.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.FilterUser
import com.taltaza.io.util.GlideUrlWithQueryParameter

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class NewHireChecklistFilterViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<FilterUser>(itemView) {

    override fun bindItem(item: FilterUser) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.newHireName)?.text =item.firstName

        // The avatar is requested at 48 dp converted to pixels and cropped to a circle. The gray
        // account icon is shown while the image loads and again if loading fails.
        Glide.with(context).load(GlideUrlWithQueryParameter(item.imageUrl))
                .apply(RequestOptions().override(48.getDpiTopx(), 48.getDpiTopx()).circleCrop().placeholder(R.drawable.ic_account_gray).error(R.drawable.ic_account_gray))
                .into(itemView.findViewById<AppCompatImageView>(R.id.newHireImage))

        itemView.findViewById<TextView>(R.id.checklistProfileJobTitle)?.text =item.jobTitle

        // Both branches set an icon, so a recycled row never keeps the previous user's selection
        // state.
        if(item.selected) {
            itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_active_solid)
        } else
            itemView.findViewById<ImageView>(R.id.doneButton)?.setImageResource(R.drawable.ic_radio_button_passive_solid)
        // If no clickListener is set, the tap does nothing.
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }
}
