/*
 * Watches the signing web page: it hides the loader once content is visible, refuses pages with
 * SSL errors, and closes the hosting activity when the page lands on one of three fixed return
 * URLs. Completed or declined signing returns RESULT_OK carrying the signing item, while signing
 * later just finishes and leaves the activity's default result.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.taltaza.io.R
import com.taltaza.io.baseUrl
import com.taltaza.io.extensions.SSLTolerantWebViewClient
import com.taltaza.io.models.Info
import com.taltaza.io.views.widgets.LottieView

class SigningWebViewClient(val activity: Activity, val signingItem: Info.InfoItem?): SSLTolerantWebViewClient() {
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        if (activity.findViewById<LottieView>(R.id.loaderSigning)?.visibility == View.VISIBLE) {
            activity.findViewById<LottieView>(R.id.loaderSigning)?.visibility = View.GONE
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    /**
     * Each return URL is built on demand from baseUrl and the item's id. For id 42 this gives
     * baseUrl + "signed?id=42&event=cancel", and a null item yields id=null.
     */
    private val signLaterUrl: String
        get() {
            return "${baseUrl}signed?id=${signingItem?.id.toString()}&event=cancel"
        }

    private val signingCompletedUrl: String
        get() {
            return "${baseUrl}signed?id=${signingItem?.id.toString()}&event=signing_complete"
        }

    private val signingDeclinedUrl: String
        get() {
            return "${baseUrl}signed?id=${signingItem?.id.toString()}&event=decline"
        }

    override fun onPageFinished(view: WebView?, url:String?) {
        url?.let {
            // Matching uses the exact string, so extra parameters or a changed order in the loaded
            // URL won't close the activity.
            if (it == signingCompletedUrl || it == signingDeclinedUrl) {
                finishActivityWithResult()
            } else if (it == signLaterUrl) {
                finishActivity()
            }
        }
        super.onPageFinished(view, url)
    }

    private fun finishActivity() {
        activity.finishAfterTransition()
    }

    private fun finishActivityWithResult() {
        val resultIntent = activity.intent
        resultIntent.putExtra("signing_item", signingItem)
        activity.setResult(Activity.RESULT_OK, resultIntent)
        activity.finishAfterTransition()
    }

}
