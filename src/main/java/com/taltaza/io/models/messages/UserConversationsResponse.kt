/*
 * Pairs the list of conversations with the channel id read from "private_notifications".
 */
package com.taltaza.io.models.messages

import com.squareup.moshi.Json

data class UserConversationsResponse(
    @Json(name = "private_notifications") val privateNotificationsChannelId: String,
    val conversations: List<Conversation>,
)
