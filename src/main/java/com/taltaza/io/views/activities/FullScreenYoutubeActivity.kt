/*
 * Shows an HTML embed snippet from the launching intent full screen inside a WebView. onCreate
 * configures the WebView and reads the snippet into embeddedString. onResume hides the status bar,
 * wraps the snippet in htmlWrapper, loads it and logs the screen view, so the page is reloaded on
 * every resume. The snippet is written to the saved-instance bundle, and the WebView is torn down
 * in onDestroy.
 */
package com.taltaza.io.views.activities

import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.taltaza.io.R
import com.taltaza.io.extensions.SSLTolerantWebViewClient
import com.taltaza.io.getGraph
import com.taltaza.io.util.destroyWebView
import kotlinx.android.synthetic.main.activity_fullscreen_youtube.*

class FullScreenYoutubeActivity : AppCompatActivity() {
    var embeddedString: String? = null
    private fun GoFullScreen() {
        val decorView = window.decorView
        // Assigning systemUiVisibility replaces any earlier flags with only the fullscreen flag,
        // which hides the status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    // Used with String.format: %s receives the embed markup, and each %% becomes a single percent
    // sign, so the CSS reads 100%. The iframe is absolutely positioned to fill the viewport.
    private val htmlWrapper = """<!DOCTYPE html><html lang="en"><head><meta name="viewport" content="initial-scale=1.0" /><meta charset="UTF-8"><style type="text/css">body { height: 100%%; width: 100%%; } iframe { position:absolute; top:0; left:0; width:100%%; height:100%%; } </style></head><body>%s</body></html>"""

    private fun getIframe(url: String): String {
        val iframeTemplate =
            "<iframe width=\"#width\" height=\"#height\" src=\"#url\" frameborder=\"0\" allowfullscreen=true></iframe>"
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Width and height are fixed at 640 by 360, and the url is inserted exactly as given.
        return iframeTemplate.replace("#width", "640")
            .replace("#height", "360")
            .replace("#url", url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_youtube)
        webview.webViewClient = SSLTolerantWebViewClient()

        webview.settings.javaScriptEnabled = true
        webview.settings.setSupportZoom(true)
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true


        val extras = intent.extras
        embeddedString = extras?.getString(ARG_EMBED_STRING)
    }

    override fun onResume() {
        super.onResume()
        GoFullScreen()
        // If no snippet was passed, embeddedString is null and String.format writes the text null
        // into the body.
        val formattedHtml = String.format(htmlWrapper, embeddedString)
        webview.loadDataWithBaseURL(null, formattedHtml, "text/html", "UTF-8", null)

        getGraph().analyticsService.logScreen(this, "youtube_full_screen")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_EMBED_STRING, embeddedString)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroyWebView()
    }


    companion object {
        val ARG_EMBED_STRING: String = "embedded_string"
    }
}
