/*
 * Launches Skype and Instagram from an Activity or Fragment. Both callSkype variants resolve a
 * Context and pass it to openSkypeAndCall. That function asks PackageManager whether the Skype
 * package exists, then either opens its store listing or starts Skype's main activity with the
 * given id. The Instagram helpers check that its package is present and enabled, and open a URL in
 * that app.
 */
package com.taltaza.io.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.Fragment

fun Activity.callSkype(skypeId: String) {
    openSkypeAndCall(this, skypeId)
}

fun Fragment.callSkype(skypeId: String) {
    // When the fragment is detached, context is null and nothing is launched.
    context?.let { openSkypeAndCall(it, skypeId) }
}

private fun goToMarket(context: Context) {
    val uri = Uri.parse("market://details?id=com.skype.raider")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // startActivity from a non-Activity Context needs this flag.
    goToMarket.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(goToMarket)
}

fun Fragment.isInstagramInstalled(context: Context): Boolean {
    val pkgManager: PackageManager = context.packageManager
    return try {
        val instagramInfo = pkgManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES)
        // A null applicationInfo counts as enabled; only an explicit enabled == false yields
        // false.
        val appDisabled: Boolean = instagramInfo?.applicationInfo?.enabled == false
        !appDisabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

private fun isSkypeClientInstalled(context: Context): Boolean {
    val myPackageManager: PackageManager = context.packageManager
    return try {
        myPackageManager.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun Fragment.openInstagramPicture(url: String) {
    val uri = Uri.parse(url)
    val likeIng = Intent(Intent.ACTION_VIEW, uri)
    // Tying the intent to this package makes startActivity throw ActivityNotFoundException when
    // Instagram is absent.
    likeIng.setPackage("com.instagram.android")

    startActivity(likeIng)
}

private fun openSkypeAndCall(context: Context, skypeId: String) {
    // Without Skype, only the store listing opens and no call starts.
    if (!isSkypeClientInstalled(context)) {
        goToMarket(context)
        return
    } else {
        // skypeId is parsed as a whole URI, so it must include its own scheme.
        val uri = Uri.parse(skypeId)
        val sky = Intent(Intent.ACTION_VIEW, uri)
        sky.component = ComponentName("com.skype.raider", "com.skype.raider.Main")
        sky.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(sky)
    }
}
