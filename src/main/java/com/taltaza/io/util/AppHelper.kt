package com.taltaza.io.util

import android.app.ActivityManager
import android.content.Context

object AppHelper {
    /**
     * True while a process of the package runs in the foreground, i.e. the app is open; a process
     * that only runs a service in the background does not count.
     */
    fun isAppRunning(context: Context, packageName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses ?: return false
        return processes.any {
            it.processName == packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
