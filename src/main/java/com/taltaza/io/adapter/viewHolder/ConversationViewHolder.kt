/*
 * Fills one conversation preview row, treating conversations with more than two users as groups
 * and others as a chat with the single other user. resetUi must run first on every bind, because
 * bindItem sets only the fields that apply: an image message sets just an icon, and a read
 * conversation changes only colors. Those steps rely on the reset having cleared leftover text,
 * icons and bold type from the previous conversation this recycled holder showed. The name, the
 * subtitle, the last-message preview, the timestamp, the avatar and the unread styling are chosen
 * from the Conversation fields. Taps and long presses go to the listeners passed in.
 */
package com.taltaza.io.adapter.viewHolder

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.ConversationPreviewAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.transformTimeStampForChat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Uses the first user not marked as self; with no such user the name is an empty string rather
     * than null.
     */
    private fun getOtherUserName(item: Conversation): String {
        return item.users.find { !it.isSelf }?.let {
            "${it.firstName} ${it.lastName}"
        } ?: ""
    }

    private fun getOtherUserPicture(item: Conversation): String? {
        return item.users.find { !it.isSelf }?.image
    }

    /**
     * Also makes jobTitle visible again, since bindItem hides it when it has nothing to show.
     */
    private fun resetUi() {
        itemView.findViewById<TextView>(R.id.conversationName).text = ""
        itemView.findViewById<TextView>(R.id.lastMessage).text = ""
        itemView.findViewById<TextView>(R.id.lastMessageTimestamp).text = ""
        itemView.findViewById<TextView>(R.id.jobTitle).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.jobTitle).text = ""
        // Resource 0 removes any file or camera icon set for the previous conversation.
        itemView.findViewById<ImageView>(R.id.lastmessageIcon).setImageResource(0)

        // Reapplying NORMAL to the current typeface strips the bold that unread styling may have
        // added. That plain typeface is then copied to the other three views so their bold goes
        // too.
        itemView.findViewById<TextView>(R.id.lastMessage).setTypeface(itemView.findViewById<TextView>(R.id.lastMessage).typeface, Typeface.NORMAL)
        val initialTypeFace = itemView.findViewById<TextView>(R.id.lastMessage).typeface
        initialTypeFace?.let {
            itemView.findViewById<TextView>(R.id.jobTitle).typeface = initialTypeFace
            itemView.findViewById<TextView>(R.id.conversationName).typeface = initialTypeFace
            itemView.findViewById<TextView>(R.id.lastMessageTimestamp).typeface = initialTypeFace
        }
    }

    fun bindItem(
            item: Conversation,
            clickListener: ConversationPreviewAdapter.ClickListener,
            longPressListener: ConversationPreviewAdapter.LongPressListener
    ) {
        resetUi()
        // A one-to-one chat has exactly two users (self and the other), so three or more is
        // treated as a group.
        val isAGroup = item.users.size > 2
        itemView.findViewById<TextView>(R.id.conversationName).text = if (isAGroup) {
            item.name
        } else {
            getOtherUserName(item)
        }

        var userMessageIsSet = false

        // In groups the subtitle names the sender of the last message, found by matching
        // lastMessageUserId to a user id, except for Info messages. In one-to-one chats it shows
        // the other user's job title.
        if (isAGroup) {
            if (item.lastMessageType != Message.MessageTypeEnum.Info) {
                item.lastMessageUserId?.let {
                    val user = item.users.find { u -> u.id == it.toLong() }
                    user?.let {
                        itemView.findViewById<TextView>(R.id.jobTitle).text = "${user.firstName} ${user.lastName}"
                        userMessageIsSet = true
                    }
                }
            }
        } else {
            item.users.find { !it.isSelf }?.jobTitle?.let {
                itemView.findViewById<TextView>(R.id.jobTitle).text = it
                userMessageIsSet = true
            }
        }

        // Hidden only when neither path found a value.
        if (!userMessageIsSet) {
            itemView.findViewById<TextView>(R.id.jobTitle).visibility = View.GONE
        }

        // Text shows the message itself. File and Image show only an icon, leaving the text
        // cleared by resetUi. Every other type gets a group notice: the removed notice only for an
        // Info message with isRemoved, the added notice otherwise.
        when (item.lastMessageType) {
            Message.MessageTypeEnum.Text -> {
                itemView.findViewById<TextView>(R.id.lastMessage).text = item.lastMessage
            }
            Message.MessageTypeEnum.File -> {
                itemView.findViewById<ImageView>(R.id.lastmessageIcon).setImageResource(R.drawable.ic_file_messages)
            }
            Message.MessageTypeEnum.Image -> {
                itemView.findViewById<ImageView>(R.id.lastmessageIcon).setImageResource(R.drawable.ic_camera_messages)
            }
            else -> {
                itemView.findViewById<TextView>(R.id.lastMessage).text = if (item.lastMessageType == Message.MessageTypeEnum.Info && item.isRemoved) {
                    itemView.context.getString(R.string.messages_group_removed)
                } else {
                    itemView.context.getString(R.string.messages_you_were_added_group)
                }
            }
        }

        val context = itemView.context
        // Falls back to the creation time when there is no last message; if both are null the
        // timestamp stays empty from the reset.
        if (item.lastMessageTimestamp != null) {
            itemView.findViewById<TextView>(R.id.lastMessageTimestamp).text = transformTimeStampForChat(item.lastMessageTimestamp, context)
        } else if (item.creationTimestamp != null) {
            itemView.findViewById<TextView>(R.id.lastMessageTimestamp).text = transformTimeStampForChat(item.creationTimestamp, context)
        }

        val placeholder = if (isAGroup) R.drawable.ic_group else R.drawable.ic_account_gray
        val imageToLoad = if (isAGroup) {
            item.image
        } else {
            getOtherUserPicture(item)
        }

        // A URL is loaded circle-cropped at 55dp, with the placeholder shown if it fails. Without
        // one, clear cancels any Glide load still pending for this recycled avatar, so an older
        // image cannot arrive later, and then sets the placeholder.
        imageToLoad?.let { url ->
            Glide.with(itemView.context)
                    .load(GlideUrlWithQueryParameter(url))
                    .apply(RequestOptions.circleCropTransform().override(55.getDpiTopx(), 55.getDpiTopx()).error(placeholder))
                    .into(itemView.findViewById<ImageView>(R.id.conversationAvatar))
        } ?: itemView.findViewById<ImageView>(R.id.conversationAvatar).let { avatar ->
            Glide.with(itemView.context).clear(avatar)
            avatar.setImageResource(placeholder)
        }

        itemView.setOnClickListener { _ ->
            clickListener.onConversationClicked(item)
        }

        itemView.setOnLongClickListener { _ ->
            longPressListener.onLongPress(item)
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            true
        }

        // Only an explicit false counts as unread; null is styled as read. The read branch changes
        // colors only and relies on resetUi having removed bold.
        if (item.lastMessageSeen == false) {
            val primaryColor = ContextCompat.getColor(itemView.context, R.color.black100)
            itemView.findViewById<TextView>(R.id.jobTitle)?.setTextColor(primaryColor)
            itemView.findViewById<TextView>(R.id.jobTitle).setTypeface(itemView.findViewById<TextView>(R.id.jobTitle).typeface, Typeface.BOLD)

            itemView.findViewById<TextView>(R.id.conversationName)?.setTextColor(primaryColor)
            itemView.findViewById<TextView>(R.id.conversationName).setTypeface(itemView.findViewById<TextView>(R.id.conversationName).typeface, Typeface.BOLD)

            itemView.findViewById<TextView>(R.id.lastMessageTimestamp)?.setTextColor(primaryColor)
            itemView.findViewById<TextView>(R.id.lastMessageTimestamp).setTypeface(itemView.findViewById<TextView>(R.id.lastMessageTimestamp).typeface, Typeface.BOLD)
        } else {
            itemView.findViewById<TextView>(R.id.conversationName).setTextColor(ContextCompat.getColor(itemView.context, R.color.black70))
            itemView.findViewById<TextView>(R.id.jobTitle).setTextColor(ContextCompat.getColor(itemView.context, R.color.black50))
            itemView.findViewById<TextView>(R.id.lastMessageTimestamp).setTextColor(ContextCompat.getColor(itemView.context, R.color.black30))
        }
    }
}
