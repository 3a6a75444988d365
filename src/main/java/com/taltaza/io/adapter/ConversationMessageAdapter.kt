/*
 * Turns each message into one of eleven row kinds. getItemViewType derives the kind from the
 * message type, whether the sender is the logged-in user and whether there is text.
 * onCreateViewHolder maps each kind to a holder class and layout, and onBindViewHolder passes the
 * message and both group flags to that holder. selfId is read once, on attach. The group flags can
 * only be switched on, and each switch rebinds every row.
 */
package com.taltaza.io.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.viewHolder.messages.InfoMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.MessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.OtherFileMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.OtherFileWithTextMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.OtherImageMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.OtherImageWithTextMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.OtherTextMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.SelfFileMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.SelfFileWithTextMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.SelfImageMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.SelfImageWithTextMessageViewHolder
import com.taltaza.io.adapter.viewHolder.messages.SelfTextMessageViewHolder
import com.taltaza.io.extensions.inflate
import com.taltaza.io.getGraph
import com.taltaza.io.models.messages.Message

/**
 * Messages of one conversation, oldest first. A message is drawn as sent by the user when its
 * sender id is the logged-in user's id; image and file messages with a caption get their own rows.
 */
class ConversationMessageAdapter : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * Held by reference: setItems stores the caller's list itself, so the caller's later edits
     * reach this adapter without any notify.
     */
    private var items: MutableList<Message> = ArrayList()

    private var isAGroupConversation: Boolean = false

    private var isGroupRemoved: Boolean = false

    /**
     * Read from the user preferences when the list is attached, before any row is created.
     */
    private var selfId: Long? = null

    /**
     * Returns the live list, not a copy.
     */
    fun getItems(): List<Message> = items

    fun setItems(items: MutableList<Message>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun addMessage(message: Message) {
        items.add(message)
        // The new row is at size - 1 after add: with 5 messages, the added one sits at 5 and
        // notifyItemInserted(5) animates only it.
        notifyItemInserted(items.size - 1)
    }

    fun setGroupConversation() {
        isAGroupConversation = true
        // Every row is rebound because the flag reaches holders only through bindItem.
        notifyDataSetChanged()
    }

    fun setGroupIsRemoved() {
        isGroupRemoved = true
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // With no logged-in user, selfId stays null and every message is drawn as from someone
        // else; it is not read again until the adapter is attached anew.
        selfId = getGraph(recyclerView.context).userPrefs.user?.id
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val message = items[position]
        val fromSelf = selfId != null && message.senderId == selfId
        // Null and empty text both count as no caption, so an image with text "" gets the plain
        // image row.
        val hasText = !message.text.isNullOrEmpty()
        // The when is an expression over the enum without else, so a new message type fails to
        // compile until it has a branch here.
        return when (message.type) {
            Message.MessageTypeEnum.Info -> TYPE_INFO
            Message.MessageTypeEnum.Text -> if (fromSelf) TYPE_SELF_TEXT else TYPE_OTHER_TEXT
            Message.MessageTypeEnum.Image -> when {
                // The combined case must come first: an own image with text "hi" gives
                // TYPE_SELF_IMAGE_WITH_TEXT (4), the same image without text falls through to
                // TYPE_SELF_IMAGE (2), and another sender's captioned image gives 5.
                fromSelf && hasText -> TYPE_SELF_IMAGE_WITH_TEXT
                fromSelf -> TYPE_SELF_IMAGE
                hasText -> TYPE_OTHER_IMAGE_WITH_TEXT
                else -> TYPE_OTHER_IMAGE
            }
            Message.MessageTypeEnum.File -> when {
                fromSelf && hasText -> TYPE_SELF_FILE_WITH_TEXT
                fromSelf -> TYPE_SELF_FILE
                hasText -> TYPE_OTHER_FILE_WITH_TEXT
                else -> TYPE_OTHER_FILE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // TYPE_OTHER_TEXT has no branch of its own and is served by else, which also catches any
        // unknown value.
        return when (viewType) {
            TYPE_INFO -> InfoMessageViewHolder(parent.inflate(R.layout.viewholder_message_info))
            TYPE_SELF_TEXT -> SelfTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_self_text))
            TYPE_SELF_IMAGE -> SelfImageMessageViewHolder(parent.inflate(R.layout.viewholder_message_self_image))
            TYPE_SELF_IMAGE_WITH_TEXT -> SelfImageWithTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_self_image_with_text))
            TYPE_SELF_FILE -> SelfFileMessageViewHolder(parent.inflate(R.layout.viewholder_message_self_file))
            TYPE_SELF_FILE_WITH_TEXT -> SelfFileWithTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_self_file_with_text))
            TYPE_OTHER_IMAGE -> OtherImageMessageViewHolder(parent.inflate(R.layout.viewholder_message_other_image))
            TYPE_OTHER_IMAGE_WITH_TEXT -> OtherImageWithTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_other_image_with_text))
            TYPE_OTHER_FILE -> OtherFileMessageViewHolder(parent.inflate(R.layout.viewholder_message_other_file))
            TYPE_OTHER_FILE_WITH_TEXT -> OtherFileWithTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_other_file_with_text))
            else -> OtherTextMessageViewHolder(parent.inflate(R.layout.viewholder_message_other_text))
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // The group flags go to every holder on each bind, so the holder decides from them how to
        // draw the row.
        holder.bindItem(items[position], isAGroupConversation, isGroupRemoved)
    }

    companion object {
        /**
         * Private and only compared inside this adapter, so the numbers only need to be distinct.
         */
        private const val TYPE_SELF_TEXT = 0
        private const val TYPE_OTHER_TEXT = 1
        private const val TYPE_SELF_IMAGE = 2
        private const val TYPE_OTHER_IMAGE = 3
        private const val TYPE_SELF_IMAGE_WITH_TEXT = 4
        private const val TYPE_OTHER_IMAGE_WITH_TEXT = 5
        private const val TYPE_SELF_FILE = 6
        private const val TYPE_OTHER_FILE = 7
        private const val TYPE_SELF_FILE_WITH_TEXT = 8
        private const val TYPE_OTHER_FILE_WITH_TEXT = 9
        private const val TYPE_INFO = 10
    }
}
