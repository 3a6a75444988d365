/*
 * App-wide helpers that read the app label and status bar height, track a flag for whether the
 * main page has loaded, and log the user off. logOff starts deleting HR form data on the io
 * scheduler without waiting for it to finish. It then clears the session cookies and logs a
 * "logged_out" event. The optional redirect to StartActivity and the completion run only inside
 * the authentication service's logout callback.
 */
package com.taltaza.io.util

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import com.taltaza.io.getGraph
import com.taltaza.io.data.repository.HrFormRepositoryImpl
import com.taltaza.io.views.activities.StartActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * A plain top-level flag with no synchronization, read and written only through isMainpageLoaded
 * and setMainpageLoaded.
 */
private var mainpageLoaded: Boolean = false
fun getApplicationName(context: Context): String {
    return context.applicationInfo.loadLabel(context.packageManager).toString()
}

fun getStatusBarHeight(context: Context): Int {
    val resourceId: Int = context.getResources()
        .getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the platform has no such dimension, so the height falls back to
    // 0.
    return if (resourceId > 0) {
        context.getResources().getDimensionPixelSize(resourceId)
    } else 0
}

fun isMainpageLoaded(): Boolean {
    return mainpageLoaded
}

fun logOff(context: Context, redirectToLogin: Boolean? = true, completion: () -> Unit) {
    val hrFormRepository = HrFormRepositoryImpl(context, getGraph(context).userService)
    hrFormRepository.deleteAll().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy {
        Log.d("ApplicationHelper", "HR Form DB data was deleted")
    }

    CookieManager.getInstance().removeSessionCookies {}
    getGraph(context).analyticsService.logAnalyticsEvent(
        context,
        "logged_out"
    )
    getGraph(context).authenticationService.logout {
        // Only an explicit true redirects; null skips the redirect just like false. CLEAR_TASK
        // together with NEW_TASK drops the existing back stack.
        if (redirectToLogin == true) {

            val i = Intent(context, StartActivity()::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
        completion()
    }
}

fun setMainpageLoaded(isMainpageLoaded: Boolean) {
    mainpageLoaded = isMainpageLoaded
}

@JvmName("getApplicationNameReceiver")
fun Context.getApplicationName(): String = getApplicationName(this)
