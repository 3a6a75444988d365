/*
 * Sets the status bar colour of an activity's window, with a Java-callable form that takes the
 * activity.
 */
package com.taltaza.io.extensions

import android.app.Activity
import android.view.WindowManager

fun Activity.changeStatusBarColor(color: Int) {
    // The window must draw the system bar backgrounds and not be translucent for statusBarColor to
    // show.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = color
}

@JvmName("changeStatusBarColorOf")
fun changeStatusBarColor(activity: Activity, color: Int) {
    activity.changeStatusBarColor(color)
}
