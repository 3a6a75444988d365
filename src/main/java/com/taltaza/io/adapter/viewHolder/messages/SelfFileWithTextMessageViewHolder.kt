/*
 * Binds a file the user sent together with a text, tinting contentLayout with the own-message
 * colour when one is set. The file part behaves like SelfFileMessageViewHolder: name, size and
 * time are shown, and tapping the file area starts downloadFile for this row.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.transformTimeStampForChat

class SelfFileWithTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // A null colour leaves the layout's existing tint. Otherwise the value is converted with
        // toInt and applied as a single-colour ColorStateList, so every view state uses the same
        // tint.
        getBackgroundColorForOwnMessages()
            ?.let {
                val color = it.toInt()
                itemView.findViewById<LinearLayout>(R.id.contentLayout)?.backgroundTintList =
                    ColorStateList.valueOf(color)
            }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.text = item.text
        itemView.findViewById<TextView>(R.id.messageTimestampSelf)?.text = transformTimeStampForChat(item.timestamp, itemView.context)
        itemView.findViewById<TextView>(R.id.fileName)?.text = item.fileName
        itemView.findViewById<TextView>(R.id.fileSize)?.text = item.attachmentSize
        itemView.findViewById<ConstraintLayout>(R.id.fileSelf)?.setOnClickListener{
            downloadFile(item.messageUrl,  item.mimeType, itemView.findViewById(R.id.checkIcon), itemView.findViewById(R.id.downloadProgressBar))
        }

    }
}
