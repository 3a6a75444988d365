package com.taltaza.io.models

/**
 * The notifications inbox: the course's title for it and its notifications.
 */
data class NotificationsResponse(
    val title: String?,
    val notifications: List<CourseNotification>
) {
    fun containsUnseenNotifications(): Boolean = notifications.any { !it.read }

    fun numberOfUnseenNotifications(): Int = notifications.count { !it.read }
}
