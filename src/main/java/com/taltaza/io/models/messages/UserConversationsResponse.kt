package com.taltaza.io.models.messages

import c4.g_2

/**
 * Both fields are non-nullable; no conversations means an empty list.
 */
data class UserConversationsResponse(
    @g_2(name = "private_notifications") val privateNotificationsChannelId: String,
    val conversations: List<Conversation>,
)
