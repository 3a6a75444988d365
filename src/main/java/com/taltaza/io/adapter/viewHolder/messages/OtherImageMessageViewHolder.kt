/*
 * Binds a received image message. It loads the image URL into pictureOther, center-cropped with
 * 9dp rounded corners, showing a placeholder while loading and on error. A tap opens the
 * full-picture screen. The sender header is filled afterwards, whether or not the layout has the
 * image view.
 */
package com.taltaza.io.adapter.viewHolder.messages

import android.view.View
import android.widget.ImageView

import com.taltaza.io.R
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.models.messages.Message
import com.taltaza.io.util.GlideUrlWithQueryParameter

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class OtherImageMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    override fun bindItem(item: Message, isAGroupConversation: Boolean, isGroupRemoved: Boolean) {
        // Both the image load and the click listener are skipped when the layout lacks
        // pictureOther.
        itemView.findViewById<ImageView>(R.id.pictureOther)?.let {
            Glide.with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.messageUrl))
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(getDpiTopx(9)))
                    .error(R.drawable.placeholder_image)
                    .placeholder(R.drawable.placeholder_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(it)

            it.setOnClickListener {
                // The sender name is first and last name joined by a space. The sender's image URL
                // and the message MIME type are forwarded to the detail screen alongside the
                // picture URL.
                loadDetailViewForPicture(item.messageUrl, "${item.sender?.firstName} ${item.sender?.lastName}", item.sender?.image, item.mimeType)
            }
        }
        // Runs last and outside the let, so the header, timestamp and avatar are set even without
        // an image view.
        loadOtherMessagesComponents(isAGroupConversation, item.sender, item.timestamp)
    }
}
