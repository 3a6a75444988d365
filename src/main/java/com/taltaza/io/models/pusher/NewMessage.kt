/*
 * Message payload parsed with Moshi; @Json annotations bind its snake_case keys, such as
 * sender_id, to camelCase properties.
 */
package com.taltaza.io.models.pusher

import com.squareup.moshi.Json

import com.taltaza.io.models.messages.Message

import java.util.Date

/**
 * Every field except id is nullable, so a missing value can be represented as null.
 */
data class NewMessage(
    val id: Long,
    val body: String?,
    @Json(name = "sender_id") val senderId: Long?,
    @Json(name = "message_type") val type: Message.MessageTypeEnum?,
    @Json(name = "conversation_id") val conversationId: Long?,
    @Json(name = "created_at") val time: Date?,
    val attachment: NewMessageAttachment?
)
