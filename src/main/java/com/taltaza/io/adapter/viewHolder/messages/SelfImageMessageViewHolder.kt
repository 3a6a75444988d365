/*
 * Binds a picture the user sent. The image is loaded with Glide into pictureSelf, a tap opens the
 * detail view labelled with the localized messages_you string and the sender's image, and the
 * timestamp is shown. Unlike the with-text variants, no caption or colour tint is applied here.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.transformTimeStampForChat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class SelfImageMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        itemView.findViewById<ImageView>(R.id.pictureSelf)?.let { imageView ->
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

        // The view is looked up again rather than reusing the let-bound one. If pictureSelf is
        // absent, neither the load nor the listener happens.
        itemView.findViewById<ImageView>(R.id.pictureSelf)?.setOnClickListener {
            loadDetailViewForPicture(
                item.messageUrl,
                itemView.context.getString(R.string.messages_you),
                item.sender?.image,
                item.mimeType
            )
        }

        itemView.findViewById<TextView>(R.id.messageTimestampSelf)?.text = transformTimeStampForChat(item.timestamp, itemView.context)
    }

}
