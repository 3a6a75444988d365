package com.taltaza.io.models

/**
 * Reply to marking a notification as read or confirmed; data holds the server's message.
 */
data class NotificationUpdateResponse(val data: String?)
