/*
 * Maps the reply to a sent message: a channel id and a numeric conversation id.
 */
package com.taltaza.io.models.messages

import com.squareup.moshi.Json

data class MessageResponse(
    @Json(name = "channel_id") val pusherChannelId: String,
    @Json(name = "conversation_id") val conversationId: Long,
)
