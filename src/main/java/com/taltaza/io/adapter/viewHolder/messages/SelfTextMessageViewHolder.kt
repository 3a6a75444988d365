/*
 * Binds a text message the user sent. The row is reset, the bubble is tinted with the own-message
 * colour when set, text and time are filled in, and the text is handed to giphyDetector. showPhoto
 * and hidePhoto extend the base versions by toggling between the text bubble and imageSelf with
 * its loader. resetView clears the text and hides imageSelf.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.transformTimeStampForChat
import com.taltaza.io.views.widgets.LottieView

class SelfTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // The reset comes before tinting and text so that nothing from an earlier binding of this
        // holder survives.
        resetView()

        getBackgroundColorForOwnMessages()?.let {
            val color = it.toInt()
            // Unlike the with-text holders, the tint goes on messageSelf itself rather than on a
            // contentLayout.
            itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.backgroundTintList =
                ColorStateList.valueOf(color)
        }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.text = item.text
        itemView.findViewById<TextView>(R.id.messageTimestampSelf)?.text = transformTimeStampForChat(item.timestamp, itemView.context)

        item.text?.let {
            giphyDetector(it)
        }
    }

    override fun showPhoto() {
        super.showPhoto()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.visibility = View.GONE
        itemView.findViewById<LottieView>(R.id.loaderVideoFragmentSelf)?.visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.imageSelf)?.visibility = View.VISIBLE
    }

    override fun hidePhoto() {
        super.hidePhoto()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.visibility = View.VISIBLE
        itemView.findViewById<LottieView>(R.id.loaderVideoFragmentSelf)?.visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.imageSelf)?.visibility = View.GONE
    }

    override fun resetView() {
        super.resetView()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf).text = ""
        itemView.findViewById<ImageView>(R.id.imageSelf).visibility = View.GONE
    }
}
