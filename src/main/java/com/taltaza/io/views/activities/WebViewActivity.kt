/*
 * Shows a document inside a WebView: the address passed under ARG_INITIAL_URL is wrapped in a
 * viewer link, the WebView is configured, and the page is loaded with a loader shown. Back
 * presses, including the close button, first step back through the WebView's page history and
 * leave the activity only when no history remains. On destroy the WebView is handed to
 * destroyWebView before the activity's own teardown.
 */
package com.taltaza.io.views.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.taltaza.io.R
import com.taltaza.io.util.destroyWebView
import com.taltaza.io.views.widgets.LottieView

class WebViewActivity : AppCompatActivity() {
    companion object {
        const val ARG_INITIAL_URL = "initial_url"
    }

    /**
     * Starts as an empty string but onCreate always overwrites it, either with the wrapped viewer
     * link or with null when no address was passed.
     */
    private var url : String? = ""

    override fun onBackPressed() {
        // A missing WebView gives null, which is not equal to true, so this falls through to the
        // default back handling just like an empty history.
        if (findViewById<WebView?>(R.id.webview)?.canGoBack() == true) {
            findViewById<WebView?>(R.id.webview)?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        title = getString(R.string.privacy_policy_title)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bundle = intent.extras
        url = bundle?.getString(ARG_INITIAL_URL)
        // The given address is wrapped in the Google Docs viewer URL so the document renders in
        // the page. When no address is given url stays null and the load below is skipped.
        url = url?.let { "https://docs.google.com/viewerng/viewer?url=${Uri.encode(it)}" }

        // Settings and the client are applied here, before loadUrl below, so they are in force for
        // the first page.
        findViewById<WebView?>(R.id.webview)?.let {
            it.visibility = View.VISIBLE
            it.settings.domStorageEnabled = true
            it.settings.javaScriptEnabled = true
            it.settings.loadWithOverviewMode = false
            it.settings.userAgentString = "PRIVACY_WEBVIEW"
            it.settings.useWideViewPort = false
            it.webViewClient = MyWebViewClient(this)
        }

        // Reuses onBackPressed, so a tap steps back one page when there is history instead of
        // closing straight away.
        findViewById<ImageView?>(R.id.buttonClose)?.setOnClickListener { onBackPressed() }

        url?.let {
            // The loader is made visible only when there is a page to load.
            findViewById<LottieView?>(R.id.loaderWebView)?.visibility = View.VISIBLE
            findViewById<WebView?>(R.id.webview)?.loadUrl(it)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // This runs only when the activity is destroyed.
        destroyWebView(this.findViewById(R.id.webview))
        super.onDestroy()
    }
}
