/*
 * Web view client for an activity that has a loader with id loaderWebView. When a page's content
 * is about to become visible, the loader is hidden if it is still showing. Pages that raise SSL
 * errors are not loaded.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.taltaza.io.R
import com.taltaza.io.extensions.SSLTolerantWebViewClient
import com.taltaza.io.views.widgets.LottieView

class MyWebViewClient(val activity: Activity) : SSLTolerantWebViewClient() {
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // A missing loader view counts as GONE, so nothing changes.
        if ((activity.findViewById<LottieView>(R.id.loaderWebView)?.visibility
                ?: View.GONE) == View.VISIBLE
        ) {
            activity.findViewById<LottieView>(R.id.loaderWebView)?.visibility = View.GONE
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancels the request, so loading stops on any certificate error.
        handler?.cancel()
    }
}
