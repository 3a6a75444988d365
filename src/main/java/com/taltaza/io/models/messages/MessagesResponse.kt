/*
 * Wraps a JSON object whose "messages" array decodes into a list of Message.
 */
package com.taltaza.io.models.messages

data class MessagesResponse(
    val messages: List<Message>,
)
