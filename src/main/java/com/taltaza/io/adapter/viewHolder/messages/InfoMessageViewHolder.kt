/*
 * Shows one info line in a conversation. The text is the group-removed string when isGroupRemoved
 * is set, and the added-to-group string otherwise. The message item itself is never read.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.TextView

import com.taltaza.io.R
import com.taltaza.io.models.messages.Message

class InfoMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    override fun bindItem(
        item: Message,
        isAGroupConversation: Boolean,
        isGroupRemoved: Boolean
    ) {
        // Returns without binding when the inflated layout has no infoMessage view.
        val infoMessage = itemView.findViewById<TextView>(R.id.infoMessage) ?: return
        infoMessage.text = if (isGroupRemoved) itemView.context.getString(R.string.messages_group_removed) else itemView.context.getString(
                            R.string.messages_you_were_added_group)
    }
}
