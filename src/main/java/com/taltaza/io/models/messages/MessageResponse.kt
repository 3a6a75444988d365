package com.taltaza.io.models.messages

import c4.g_2

/**
 * Both fields are non-nullable, so each must be present.
 */
data class MessageResponse(
    @g_2(name = "channel_id") val pusherChannelId: String,
    @g_2(name = "conversation_id") val conversationId: Long,
)
