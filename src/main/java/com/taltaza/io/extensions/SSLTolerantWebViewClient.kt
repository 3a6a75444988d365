package com.taltaza.io.extensions

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.taltaza.io.R

/**
 * WebViewClient that does not drop a page on an SSL error outright: the user is asked whether
 * to continue. Without a way to ask (no view), the load is cancelled.
 */
open class SSLTolerantWebViewClient : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val context = view?.context
        if (context == null) {
            handler?.cancel()
            return
        }
        AlertDialog.Builder(context)
            .setMessage(R.string.ssl_error_message)
            .setPositiveButton(R.string.ssl_error_continue) { _, _ -> handler?.proceed() }
            .setNegativeButton(R.string.ssl_error_cancel) { _, _ -> handler?.cancel() }
            .setOnCancelListener { handler?.cancel() }
            .show()
    }
}
