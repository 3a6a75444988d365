/*
 * Binds a received file message that also carries text. It fills the file name, size, message text
 * and sender header. A tap on the file area downloads the attachment through downloadFile, which
 * updates the check icon and progress bar.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView

import com.taltaza.io.R
import com.taltaza.io.models.messages.Message

@SuppressLint("SetTextI18n")
class OtherFileWithTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        itemView.findViewById<TextView>(R.id.fileName)?.text = item.fileName
        itemView.findViewById<TextView>(R.id.fileSize)?.text = item.attachmentSize
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.text = item.text
        loadOtherMessagesComponents(isAGroupConversation, item.sender, item.timestamp)

        // The listener captures this item, so rebinding a recycled row replaces it with the new
        // item's URL and MIME type.
        itemView.findViewById<ConstraintLayout>(R.id.fileOther)?.setOnClickListener {
            downloadFile(item.messageUrl, item.mimeType, itemView.findViewById(R.id.checkIcon), itemView.findViewById(R.id.downloadProgressBar))
        }
    }
}
