// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase,
// not served here): keeps every logged event and screen view in memory, in order, so a run or a
// test can read what the app reported.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    data class Event(val name: String, val params: Map<String, Any?>)

    data class Screen(val activity: String, val screenName: String?, val screenClass: String?)

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = LinkedHashMap<String, Any?>()
        params?.keySet()?.sorted()?.forEach { key -> @Suppress("DEPRECATION") values[key] = params.get(key) }
        events.add(Event(name, values))
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        screens.add(Screen(activity.javaClass.name, screenName, screenClassOverride ?: activity.javaClass.simpleName))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Events in the order they were logged. */
        @JvmStatic
        val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())

        /** Screen views in the order they were set. */
        @JvmStatic
        val screens: MutableList<Screen> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
