/*
 * Binds a picture the user sent with a caption. The bubble is tinted with the own-message colour
 * when set, the picture is loaded into pictureSelf, a tap opens the detail view labelled with
 * messages_you, and caption and time are filled in. It combines the tint step of
 * SelfFileWithTextMessageViewHolder with the image loading of SelfImageMessageViewHolder.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.transformTimeStampForChat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class SelfImageWithTextMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // Here contentLayout is looked up as a ConstraintLayout. A null colour keeps the existing
        // tint.
        getBackgroundColorForOwnMessages()?.let {
            val color = it.toInt()
            itemView.findViewById<ConstraintLayout>(R.id.contentLayout)?.backgroundTintList =
                ColorStateList.valueOf(color)
        }

        itemView.findViewById<ImageView>(R.id.pictureSelf)?.let { imageView ->
            Glide.with(itemView.context)
                .load(item.messageUrl)
                .apply(
                    RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                        .placeholder(R.drawable.placeholder_image)
                        .error(R.drawable.placeholder_image)
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }

        itemView.findViewById<ImageView>(R.id.pictureSelf)?.setOnClickListener {
            loadDetailViewForPicture(
                item.messageUrl,
                itemView.context.getString(R.string.messages_you),
                item.sender?.image,
                item.mimeType
            )
        }

        itemView.findViewById<EmojiAppCompatTextView>(R.id.messageSelf)?.text = item.text
        itemView.findViewById<TextView>(R.id.messageTimestampSelf)?.text = transformTimeStampForChat(item.timestamp, itemView.context)
    }

}
