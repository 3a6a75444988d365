package com.taltaza.io.util

import android.view.ViewGroup
import android.webkit.WebView

/**
 * Stops the page, detaches the view from its parent and frees it; the view is unusable after.
 */
fun WebView.destroyWebView() {
    stopLoading()
    clearHistory()
    (parent as? ViewGroup)?.removeView(this)
    removeAllViews()
    destroy()
}

@JvmName("destroyWebViewOf")
fun destroyWebView(webView: WebView?) {
    webView?.destroyWebView()
}
