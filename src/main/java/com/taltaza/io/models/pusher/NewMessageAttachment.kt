/*
 * Attachment details for a message, all optional strings, including size.
 */
package com.taltaza.io.models.pusher

data class NewMessageAttachment(
    val url: String?,
    val type: String?,
    val filename: String?,
    val size: String?
)
