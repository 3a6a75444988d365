/*
 * Hosts the signing web page for one Info.InfoItem passed in the launch intent, with JavaScript
 * and DOM storage on and a fixed user agent. It hands page events to SigningWebViewClient, which
 * finishes this activity with the result, and Back steps through the page history before leaving.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import com.taltaza.io.R
import com.taltaza.io.models.Info
import com.taltaza.io.util.destroyWebView
import com.taltaza.io.views.widgets.LottieView

class SigningsViewActivity: BaseActivity() {

    private var signingItem: Info.InfoItem? = null

    /**
     * The empty body means API errors reported to this screen are dropped with no message.
     */
    override fun onApiError(error: Exception) { }

    companion object {
        const val ARG_INITIAL_URL = "initial_url"
        const val ARG_SIGNING_ITEM = "signing_item"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signings_view)

        signingItem = intent.extras?.getParcelable("signing_item")

        findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = false
        // The user agent string replaces the default one whole rather than being appended to it.
        findViewById<WebView>(R.id.webview).settings.userAgentString = "SIGNING_WEBVIEW"
        // The client is set before loadUrl so the first page's callbacks reach it.
        findViewById<WebView>(R.id.webview)?.webViewClient = SigningWebViewClient(this, signingItem)
        // With no item or URL, nothing loads and the loader is not shown here.
        signingItem?.url?.let {
            findViewById<LottieView>(R.id.loaderSigning)?.visibility = View.VISIBLE
            findViewById<WebView>(R.id.webview)?.loadUrl(it)
        }

    }

    override fun onBackPressed() {
        findViewById<WebView>(R.id.webview)?.let {
            if (it.canGoBack()) {
                findViewById<WebView>(R.id.webview)?.goBack()
            } else {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs once, when the activity is destroyed.
        destroyWebView(findViewById(R.id.webview))
    }

}
