/*
 * Binds a file the user sent by showing its name, size and time. A tap on the file area calls
 * downloadFile with the message URL and MIME type.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltaza.io.R
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.transformTimeStampForChat

class SelfFileMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        itemView.findViewById<TextView>(R.id.fileName)?.text = item.fileName
        itemView.findViewById<TextView>(R.id.fileSize)?.text = item.attachmentSize
        itemView.findViewById<TextView>(R.id.messageTimestampSelf)?.text = transformTimeStampForChat(item.timestamp, itemView.context)
        itemView.findViewById<ConstraintLayout>(R.id.fileSelf)?.setOnClickListener{
            // The check icon and progress bar are looked up at tap time and passed to
            // downloadFile, so it works on the views of this row.
            downloadFile(item.messageUrl,  item.mimeType, itemView.findViewById(R.id.checkIcon), itemView.findViewById(R.id.downloadProgressBar))
        }
    }
}
