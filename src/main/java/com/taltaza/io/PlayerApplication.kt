/*
 * Holds app-wide state: PlayerApplication builds the dependency graph and the notification channel
 * in onCreate, and the top-level helpers reach the graph and the course theme by casting a
 * context's application context to PlayerApplication. graph is lateinit, so getGraph and its
 * variants work only after onCreate has run, and they throw ClassCastException when the
 * application object is of another class.
 */
package com.taltaza.io

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.squareup.moshi.Moshi
import com.taltaza.io.data.networking.getMoshi
import com.taltaza.io.di.DIFactory
import com.taltaza.io.di.DIFactoryInterface
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.services.google.FCMService

const val PUSHER_API_KEY = "taltaza-local"

/**
 * Base address of the API, always ending with "/". It is read from the system property
 * "taltaza.baseUrl", which defaults to the backend on this machine.
 */
val baseUrl: String
    get() = System.getProperty("taltaza.baseUrl", "http://127.0.0.1:8089/")
        .let { if (it.endsWith("/")) it else "$it/" }

fun getGraph(context: Context): DIFactoryInterface =
    (context.applicationContext as PlayerApplication).graph

@JvmName("getGraphOf")
fun Context.getGraph(): DIFactoryInterface = getGraph(this)

val Context.graph: DIFactoryInterface
    /**
     * The getter is renamed for the same reason: its default Java name would also be
     * getGraph(Context).
     */
    @JvmName("graphOf") get() = getGraph(this)

fun getSerializer(context: Context): Moshi = getMoshi

/**
 * Renamed for the same reason as getGraphOf, so it does not clash with getSerializer(Context)
 * above.
 */
@JvmName("getSerializerOf")
fun Context.getSerializer(): Moshi = getSerializer(this)

/**
 * The theme last applied by an activity, or else the one of the stored course.
 */
fun getCourseTheme(context: Context?): CustomTheme? {
    // as? lets a null context or an application of another class give null here, where getGraph
    // would throw.
    val application = context?.applicationContext as? PlayerApplication ?: return null
    // After setCourseTheme(context, null), the stored course's theme is used again.
    return application.courseTheme ?: application.graph.userPrefs.course?.theme
}

@JvmName("getCourseThemeOf")
fun Context?.getCourseTheme(): CustomTheme? = getCourseTheme(this)

fun setCourseTheme(context: Context, theme: CustomTheme?) {
    (context.applicationContext as PlayerApplication).courseTheme = theme
}

class PlayerApplication : Application() {

    lateinit var graph: DIFactoryInterface

    var courseTheme: CustomTheme? = null

    override fun onCreate() {
        super.onCreate()
        // Set before the graph is built, so DIFactory's constructor can already read appContext.
        appContext = applicationContext
        graph = DIFactory(this)
        createNotificationChannel()
    }

    /**
     * FCMService posts its notifications on this channel.
     */
    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26; below that no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                FCMService.CHANNEL_ID,
                FCMService.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    companion object {
        lateinit var appContext: Context

        var lastAcceptedUserId: Long? = null
    }
}
