// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a push
// message with its data payload and optional notification part. Builder makes one for a test or
// for FirebaseMessagingService to deliver; toIntent/fromIntent carry it in a service intent.
package com.google.firebase.messaging

import android.content.Intent
import android.os.Bundle

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = null
) {

    class Notification(val title: String?, val body: String?)

    class Builder(private val to: String) {
        private val data = LinkedHashMap<String, String>()
        private var notification: Notification? = null
        private var messageId: String? = null

        fun addData(key: String, value: String): Builder = apply { data[key] = value }

        fun setData(values: Map<String, String>): Builder = apply { data.clear(); data.putAll(values) }

        fun setMessageId(id: String): Builder = apply { messageId = id }

        fun setNotification(title: String?, body: String?): Builder = apply { notification = Notification(title, body) }

        fun build(): RemoteMessage = RemoteMessage(LinkedHashMap(data), notification, messageId ?: "$to:${System.nanoTime()}")
    }

    fun toIntent(): Intent = Intent(ACTION_MESSAGING_EVENT).apply {
        putExtra(EXTRA_DATA, Bundle().apply { this@RemoteMessage.data.forEach { (k, v) -> putString(k, v) } })
        notification?.let { putExtra(EXTRA_TITLE, it.title); putExtra(EXTRA_BODY, it.body) }
        putExtra(EXTRA_ID, messageId)
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_TITLE = "notification_title"
        private const val EXTRA_BODY = "notification_body"
        private const val EXTRA_ID = "message_id"

        fun fromIntent(intent: Intent): RemoteMessage {
            val bundle = intent.getBundleExtra(EXTRA_DATA)
            val data = LinkedHashMap<String, String>()
            bundle?.keySet()?.forEach { key -> bundle.getString(key)?.let { data[key] = it } }
            val hasNotification = intent.hasExtra(EXTRA_TITLE) || intent.hasExtra(EXTRA_BODY)
            val notification = if (hasNotification) Notification(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY)) else null
            return RemoteMessage(data, notification, intent.getStringExtra(EXTRA_ID))
        }
    }
}
