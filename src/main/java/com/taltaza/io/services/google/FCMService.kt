/*
 * Receives Firebase push messages, turns their data payload into a CourseNotification and shows it
 * as a system notification with two action buttons. onMessageReceived reads ids, type and text
 * from the data map, using the notification payload for the text when the data lacks it. It then
 * gets two service PendingIntents from the private helpers: one carries the notification id to
 * mark it seen, and the other carries the whole CourseNotification to open it. The notification is
 * built and posted on the UI thread under a fixed id. onNewToken forwards refreshed tokens to the
 * user service.
 */
package com.taltaza.io.services.google

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.getGraph
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.services.notifications.HandleNotificationsService
import com.taltaza.io.services.notifications.NotificationsStatusService
import com.taltaza.io.util.parseColor
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pawegio.kandroid.runOnUiThread
import java.util.Date

class FCMService : FirebaseMessagingService() {
    /**
     * These are the keys looked up in RemoteMessage.data, plus the channel id given to every
     * builder.
     */
    companion object {
        const val CHANNEL_ID = "com.taltaza.io"
        const val CHANNEL_NAME = "Taltaza"

        const val TYPE_KEY = "type"
        const val NAME_KEY = "name"

        const val TITLE_KEY = "title"
        const val BODY_KEY = "body"

        const val ORGANIZATION_NAME_KEY = "organization_name"
        const val ORGANIZATION_ID_KEY = "organization_id"
        const val COURSE_ID_KEY = "course_id"
        const val CONVERSATION_ID_KEY = "conversation_id"
        const val STORY_ID_KEY = "story_id"
        const val CHAPTER_ID_KEY = "chapter_id"
    }

    /**
     * Resolved lazily so getGraph(this) runs after the service has a Context attached, not during
     * construction.
     */
    private val userPrefs: UserPrefsInterface by lazy {
        getGraph(this).userPrefs
    }

    /**
     * Builds the "mark as seen" button, whose PendingIntent starts NotificationsStatusService with
     * the notification id as an extra.
     */
    private fun generateMarkNotificationAction(notificationId: Long): NotificationCompat.Action {
        val intent = Intent(this, NotificationsStatusService::class.java).apply {
            putExtra("notification_id", notificationId)
        }

        val flags = when {
            // FLAG_IMMUTABLE exists only from API 23. FLAG_CANCEL_CURRENT with request code 0
            // cancels this service's previous PendingIntent, because extras are ignored when
            // intents are matched.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            else -> PendingIntent.FLAG_CANCEL_CURRENT
        }

        val pendingIntent = PendingIntent.getService(this, 0, intent, flags)

        return NotificationCompat.Action.Builder(
            0,
            getString(R.string.notifications_mark_as_seen),
            pendingIntent
        ).build()
    }

    /**
     * Returns the PendingIntent used as the tap target, together with a button action that wraps
     * that same PendingIntent.
     */
    private fun openNotification(courseNotification: CourseNotification): Pair<PendingIntent, NotificationCompat.Action> {
        val openNotificationIntent = Intent(this, HandleNotificationsService::class.java).apply {
            putExtra("notification", courseNotification)
        }

        val flags = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            else -> PendingIntent.FLAG_CANCEL_CURRENT
        }

        val pendingIntent = PendingIntent.getService(this, 0, openNotificationIntent, flags)

        val openNotificationAction = NotificationCompat.Action.Builder(
            0,
            getString(R.string.notifications_open),
            pendingIntent
        ).build()

        return Pair(pendingIntent, openNotificationAction)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val organizationName = data[ORGANIZATION_NAME_KEY]
        // toLong() throws on a non-numeric value. Only the notification id below uses
        // toLongOrNull, with -1 when the id is missing or malformed.
        val organizationId = data[ORGANIZATION_ID_KEY]?.toLong()
        val courseId = data[COURSE_ID_KEY]?.toLong()
        val storyId = data[STORY_ID_KEY]?.toLong()
        val chapterId = data[CHAPTER_ID_KEY]?.toLong()
        val courseTheme = userPrefs.course?.theme
        val color = parseColor(
            courseTheme?.contrast,
            applicationContext,
            R.color.contrast
        )

        val type =
            CourseNotification.NotificationTypeEnum.fromString(data[TYPE_KEY].toString())
        val conversationId = data[CONVERSATION_ID_KEY]?.toLong()
        val name = data[NAME_KEY]

        val notificationId = data["id"]?.toLongOrNull() ?: -1L

        val image = data["image"]

        var body = data[BODY_KEY] ?: ""
        var title = data[TITLE_KEY] ?: ""

        // If either data field is empty, both fields are replaced from the notification payload.
        // For example, data title "Hi" with no body gives the payload's title and body, or "" for
        // each.
        if (body == "" || title == "") {
            body = remoteMessage.notification?.body ?: ""
            title = remoteMessage.notification?.title ?: ""
        }

        if (type == CourseNotification.NotificationTypeEnum.NewMessage) {
            // New-message bodies are prefixed with the sender name, so name "team" and body
            // "Hello" give "team: Hello".
            body = "$name: $body"
        }

        val courseNotification = CourseNotification(
            notificationId,
            type,
            body,
            false,
            Date(),
            image,
            title,
            false,
            organizationId,
            organizationName,
            courseId,
            conversationId,
            storyId,
            chapterId
        )

        val markAsSeenAction = generateMarkNotificationAction(notificationId)
        val (openNotificationIntent, openNotificationAction) = openNotification(
            courseNotification
        )

        runOnUiThread {
            val builder = NotificationCompat.Builder(this@FCMService, CHANNEL_ID)
                .setContentText(body)
                .setContentTitle(organizationName ?: getString(R.string.app_name))
                .setColor(color)
                .setAutoCancel(true)
                .addAction(markAsSeenAction)
                .addAction(openNotificationAction)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_bell)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(openNotificationIntent)

            builder.setPriority(
                when {
                    // API 25 and lower get PRIORITY_MAX. From API 26, channel importance governs
                    // how the notification is shown, and this value is ignored.
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 -> NotificationCompat.PRIORITY_HIGH
                    else -> NotificationCompat.PRIORITY_MAX
                }
            )

            // The fixed id 0 replaces any notification this service already shows, along with its
            // actions.
            NotificationManagerCompat.from(this@FCMService).notify(0, builder.build())

        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d("FCMService", "Refreshed token")

        // The refreshed token is forwarded with the constant second argument "EN".
        getGraph(applicationContext).userService.updatePushId(newToken, "EN")
    }
}
