/*
 * Binds a User into a row of a searchable manager list, showing the full name, an optional job
 * title and a circular profile image. Both the card and the select button report the same
 * selection to the ManagerSelectionListener. Each report carries the user and the holder's adapter
 * position, which is read when the click happens rather than when the row is bound.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterSearchable
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.User
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class AvailableManagerViewHolder(
        itemView: View,
        val managerSelectionListener: ManagerSelectionListener
) : GenericAdapterSearchable.AbstractViewHolder<User>(itemView) {

    interface ManagerSelectionListener {
        fun onManagerSelection(user: User, position: Int)
    }

    /**
     * Requests a 48dp square, converted to pixels, cropped to a circle, with the gray account icon
     * as the placeholder and the error image.
     */
    private fun loadProfileImage(itemView: View, item: User) {

        Glide.with(itemView.context).load(
                GlideUrlWithQueryParameter(
                        item.imageUrl
                )
        ).apply(
                RequestOptions().override(
                        getDpiTopx(48),
                        getDpiTopx(48)
                ).circleCrop().placeholder(
                        R.drawable.ic_account_gray
                ).error(
                        R.drawable.ic_account_gray
                )
        ).into(itemView.findViewById<AppCompatImageView>(R.id.managerImage))

    }

    override fun bindItem(item: User) {
        val context = itemView.context

        // set the name from user
        itemView.findViewById<TextView>(R.id.managerName)?.text = item.fullName()

        // set the job title from user
        if (item.jobTitle != null) {
            // The job title line is shown only for users that have one and is hidden when jobTitle
            // is null.
            itemView.findViewById<TextView>(R.id.managerJobTitle)?.visibleOrGone(true)
            itemView.findViewById<TextView>(R.id.managerJobTitle)?.text = item.jobTitle
        } else {
            itemView.findViewById<TextView>(R.id.managerJobTitle)?.visibleOrGone(false)
        }

        // load profile image, with a placeholder on failure
        loadProfileImage(itemView, item)

        // send click events to the listener which handles them
        itemView.findViewById<CardView>(R.id.managerCard)?.onClick {
            // adapterPosition is read inside the click, so it follows later inserts and removals;
            // RecyclerView returns NO_POSITION (-1) while the holder is being removed.
            managerSelectionListener.onManagerSelection(item, adapterPosition)
        }

        itemView.findViewById<TextView>(R.id.selectButton)?.onClick {
            managerSelectionListener.onManagerSelection(item, adapterPosition)
        }


    }
}
