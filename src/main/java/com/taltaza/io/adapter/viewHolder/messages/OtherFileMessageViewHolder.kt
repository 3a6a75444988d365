/*
 * Binds a received file message by filling the file name, size and sender header. A tap on the
 * file area downloads the attachment through the base class's downloadFile, which drives the check
 * icon and progress bar.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.models.messages.Message

class OtherFileMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    @SuppressLint("SetTextI18n")
    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        itemView.findViewById<TextView>(R.id.fileName)?.text = item.fileName
        itemView.findViewById<TextView>(R.id.fileSize)?.text = item.attachmentSize
        loadOtherMessagesComponents(isAGroupConversation, item.sender, item.timestamp)

        // Every tap starts a new download and a new polling thread. The check icon and progress
        // bar are looked up at tap time, and either may be absent.
        itemView.findViewById<ConstraintLayout>(R.id.fileOther)?.setOnClickListener {
            downloadFile(item.messageUrl, item.mimeType, itemView.findViewById(R.id.checkIcon), itemView.findViewById(R.id.downloadProgressBar))
        }
    }
}
