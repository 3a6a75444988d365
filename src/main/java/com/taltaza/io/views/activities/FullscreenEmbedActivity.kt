/*
 * Shows an HTML embed snippet full screen in a WebView below a toolbar. The snippet comes from the
 * saved state or the launching intent in onCreate, or from a new intent in onNewIntent. It is
 * always wrapped in htmlWrapper before loading. onResume reapplies fullscreen and all WebView
 * settings, reloads the page and logs the screen view. onSaveInstanceState keeps the snippet so a
 * recreated activity shows the same content.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.util.destroyWebView
import kotlinx.android.synthetic.main.activity_fullscreen_embed.*

class FullscreenEmbedActivity : AppCompatActivity() {
    private fun goFullScreen() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private var embeddedString: String? = null
    private val htmlWrapper =
        """<!DOCTYPE html><html lang="en"><head><meta name="viewport" content="initial-scale=1.0" /><meta charset="UTF-8"><style type="text/css">body { height: 100%%; width: 100%%; } iframe { position:absolute; top:0; left:0; width:100%%; height:100%%; } </style></head><body>%s</body></html>"""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_embed)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // A saved bundle takes precedence over the launch intent, so a recreated activity uses the
        // snippet stored by onSaveInstanceState.
        val extras: Bundle? = savedInstanceState ?: intent.extras
        embeddedString = extras?.getString(ARG_EMBED_STRING)
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroyWebView()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent without the extra sets embeddedString to null, and that null is also saved
        // on the next onSaveInstanceState.
        embeddedString = intent?.extras?.getString(ARG_EMBED_STRING)
        val formattedHtml = String.format(htmlWrapper, embeddedString)
        // This page is replaced shortly afterwards, because Android calls onResume after
        // onNewIntent and onResume loads the same HTML again with loadDataWithBaseURL.
        webview?.loadData(
            formattedHtml,
            "text/html; charset=UTF-8",
            null
        )
    }

    override fun onResume() {
        super.onResume()
        goFullScreen()

        // Settings are reapplied on every resume, before the load below, so they are in place for
        // each reload.
        webview?.webChromeClient = WebChromeClient()
        webview?.settings?.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            pluginState = WebSettings.PluginState.ON
            // Although it sits inside the apply block, this call acts on the CookieManager
            // singleton for this WebView, not on its settings.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        webview?.isVerticalScrollBarEnabled = false
        webview?.isHorizontalScrollBarEnabled = false

        val formattedHtml = String.format(htmlWrapper, embeddedString)
        // When embeddedString is null, the body contains the text null.
        webview.loadDataWithBaseURL(null, formattedHtml, "text/html", "UTF-8", null)

        getGraph().analyticsService.logScreen(this, "embed_full_screen")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_EMBED_STRING, embeddedString)
    }

    companion object {
        val ARG_EMBED_STRING: String = "embedded_string"
    }
}
