/*
 * Fills a compact group member row from a ConversationUser with name, round avatar and admin
 * badge, and reports taps on the whole row with the user to the base holder's clickListener.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class GroupUsersViewHolder(itemView: View) :
    GenericAdapter.AbstractViewHolder<ConversationUser>(itemView) {

    override fun bindItem(item: ConversationUser) {
        itemView.findViewById<TextView>(R.id.userName)?.apply {
            text = item.firstName + " " + item.lastName
        }

        // circleCropTransform sets the crop and override fixes the decode size at 48 by 48;
        // ic_account_gray appears only when the load fails, and the image cross-fades in.
        Glide.with(itemView.context)
            .load(GlideUrlWithQueryParameter(item.image))
            .apply(
                RequestOptions.circleCropTransform()
                    .override(getDpiTopx(48), getDpiTopx(48))
                    .error(R.drawable.ic_account_gray)
            )
            .transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<ImageView>(R.id.userImage))

        itemView.setOnClickListener { clickListener?.onClicked(item) }

        // The badge is GONE for non-admins, so it takes no space in the row.
        itemView.findViewById<TextView>(R.id.adminBadge)?.apply {
            visibility = if (item.isAdmin) View.VISIBLE else View.GONE
        }
    }
}
