package com.taltaza.io.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.taltaza.io.R

/**
 * Opens the link in a browser; a link without a scheme gets "http://". When nothing can open it, a
 * snackbar on anchorView says so.
 */
fun Activity.openUrlIntent(url: String?, anchorView: View?) {
    if (url.isNullOrBlank()) {
        anchorView?.snack(getString(R.string.open_url_failed))
        return
    }
    val link = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    } catch (e: ActivityNotFoundException) {
        anchorView?.snack(getString(R.string.open_url_failed))
    }
}
