/*
 * Moshi-parsed event that wraps a NewMessage with its channel, user and group details.
 */
package com.taltaza.io.models.pusher

import com.squareup.moshi.Json

import com.taltaza.io.models.messages.ConversationUser

data class NewMessageEvent(
    val message: NewMessage?,
    @Json(name = "channel_id") val channelId: String?,
    @Json(name = "user_id") val userId: Long?,
    @Json(name = "group_id") val groupId: Long?,
    @Json(name = "group_name") val groupName: String?,
    @Json(name = "group_avatar") val groupAvatar: String?,
    @Json(name = "other_users") val users: List<ConversationUser>?
)
