/*
 * Binds a received text message, clearing the row first and then handing the text to
 * giphyDetector. showPhoto and hidePhoto extend the base versions by swapping between the text
 * bubble and the imageOther view with its loader animation. Each of the two calls shows one side
 * and hides the other.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.ImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.models.messages.Message
import com.taltaza.io.views.widgets.LottieView

class OtherTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // Resetting first gives a holder that is bound again empty text and a hidden image before
        // the new message is applied.
        resetView()

        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.text = item.text

        loadOtherMessagesComponents(isAGroupConversation, item.sender, item.timestamp)
        // A null text skips detection and leaves the row in its reset state.
        item.text?.let {
            giphyDetector(it)
        }
    }

    override fun showPhoto() {
        super.showPhoto()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.visibility = View.GONE
        itemView.findViewById<LottieView>(R.id.loaderVideoFragmentOther)?.visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.imageOther)?.visibility = View.VISIBLE
    }

    override fun hidePhoto() {
        super.hidePhoto()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.visibility = View.VISIBLE
        itemView.findViewById<LottieView>(R.id.loaderVideoFragmentOther)?.visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.imageOther)?.visibility = View.GONE
    }

    override fun resetView() {
        super.resetView()
        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.let {
            it.text = ""
        }
        itemView.findViewById<ImageView>(R.id.imageOther)?.visibility = View.GONE
    }
}
