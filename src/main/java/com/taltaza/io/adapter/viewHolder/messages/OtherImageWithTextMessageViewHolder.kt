/*
 * Binds a received message that carries both a picture and a caption. The picture is fetched with
 * Glide into pictureOther, and tapping it opens the detail view labelled with the sender's full
 * name. The caption goes into messageOther. Sender avatar, name and time come from the base class
 * through loadOtherMessagesComponents, which receives the group flag.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.ImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class OtherImageWithTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped bitmap. The
        // same placeholder covers both loading and a failed load, and the crossfade replaces it
        // once the picture arrives.
        itemView.findViewById<ImageView>(R.id.pictureOther)?.let { imageView ->
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.messageUrl))
                .apply(
                    RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                        .placeholder(R.drawable.placeholder_image)
                        .error(R.drawable.placeholder_image)
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }

        itemView.findViewById<ImageView>(R.id.pictureOther)?.setOnClickListener {
            loadDetailViewForPicture(
                item.messageUrl,
                "${item.sender?.firstName} ${item.sender?.lastName}",
                item.sender?.image,
                item.mimeType
            )
        }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageOther)?.text = item.text

        loadOtherMessagesComponents(isAGroupConversation, item.sender, item.timestamp)
    }
}
