/*
 * Fills a group member row from a ConversationUser: name, job title, round avatar, admin badge and
 * a remove button. Taps on the remove button go to the base holder's clickListener with the user;
 * the row itself handles no taps.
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
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class EditGroupUsersViewHolder(view: View) :
    GenericAdapter.AbstractViewHolder<ConversationUser>(view) {

    override fun bindItem(item: ConversationUser) {
        itemView.findViewById<TextView>(R.id.userName)?.apply {
            text = item.firstName + " " + item.lastName
        }

        itemView.findViewById<TextView>(R.id.jobTitle)?.apply {
            text = item.jobTitle
        }

        itemView.findViewById<ImageView>(R.id.userPicture)?.apply {
            // The avatar is decoded at a fixed 48-by-48 size from getDpiTopx and circle-cropped;
            // ic_account_gray appears only when the load fails.
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.image))
                .apply(
                    RequestOptions.overrideOf(getDpiTopx(48), getDpiTopx(48))
                        .circleCrop()
                        .error(R.drawable.ic_account_gray)
                )
                .into(this)
        }

        itemView.findViewById<TextView>(R.id.adminBadge)?.apply {
            visibility = if (item.isAdmin) View.VISIBLE else View.GONE
        }

        // The current user cannot remove themselves from the group
        if (item.isSelf) {
            itemView.findViewById<ImageView>(R.id.removeUserButton)?.apply {
                visibility = View.GONE
            }
        } else {
            // Visibility is set again here because this view may have been bound to the current
            // user earlier, which hid the button.
            itemView.findViewById<ImageView>(R.id.removeUserButton)?.apply {
                visibility = View.VISIBLE
            }

            // The listener is attached only for other members; a self row may keep a listener from
            // an earlier bind, but its button is hidden.
            itemView.findViewById<ImageView>(R.id.removeUserButton)?.apply {
                setOnClickListener { clickListener?.onClicked(item) }
            }
        }
    }
}
