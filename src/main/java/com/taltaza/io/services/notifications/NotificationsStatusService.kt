/*
 * Marks a notification as seen through courseService, using the id from the notification_id long
 * extra, then cancels the displayed notification with id 0.
 */
package com.taltaza.io.services.notifications

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.taltaza.io.getGraph
import com.taltaza.io.services.CourseService

class NotificationsStatusService : IntentService("NotificationsStatusService") {
    companion object {
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }

    private val courseService: CourseService by lazy { getGraph(this).courseService }

    private fun dismissNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(0)
    }

    override fun onHandleIntent(intent: Intent?) {
        // -1 is the default when the extra is absent. Together with a null intent, it skips the
        // seen call, but the notification is still cancelled.
        val notificationId = intent?.getLongExtra(EXTRA_NOTIFICATION_ID, -1)
        notificationId?.let {
            if (notificationId != -1L) {
                courseService.markNotificationAsSeen(notificationId)
            }
        }
        dismissNotification()
    }
}
