/*
 * Runs a single-sign-on login inside a WebView. The fragment reads an SsoInfo from its saved state
 * or arguments, loads that endpoint and watches each navigation. When the portal redirects to a
 * root or dashboard path, it loads the backend access-token route instead. Once that page
 * finishes, JavaScript reads the page body as JSON and passes it to the authentication service,
 * then cookies are cleared and the start activity moves on. A sign-in redirect, or a null anywhere
 * in the login chain, shows an error snackbar and reopens the regular login fragment.
 */
package com.taltaza.io.views.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.baseUrl
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.SSLTolerantWebViewClient
import com.taltaza.io.extensions.snack
import com.taltaza.io.models.SsoInfo
import com.taltaza.io.views.activities.StartActivity
import com.pawegio.kandroid.runOnUiThread
import kotlinx.android.synthetic.main.fragment_login_sso_new.*

public class LoginSsoFragment : Fragment() {
    // Carries the endpoint and access-token route. It is null when neither the saved state nor the
    // arguments held one, and then initWebView loads nothing.
    private var ssoInfo: SsoInfo? = null
    var redirectURL: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        ssoWebView.visibility = View.VISIBLE
        ssoWebView.settings.domStorageEnabled = true
        // JavaScript must be on for the evaluateJavascript call in onPageFinished to read the page
        // body.
        ssoWebView.settings.javaScriptEnabled = true
        ssoWebView.settings.setSupportZoom(true)
        ssoWebView.settings.loadWithOverviewMode=false
        ssoWebView.settings.userAgentString="SSO_LOGIN_WEBVIEW"

        ssoWebView.webViewClient = object : SSLTolerantWebViewClient() {
            // Returns true when the navigation is handled here and false to let the WebView load
            // it normally. For example, a portal redirect with path "/" swaps in the access-token
            // route, and a "/dashboard" path on another host is reloaded as it is. A path ending
            // in "/users/sign_in" counts as a failed login. A null webView still consumes a
            // matching URL without loading anything.
            @SuppressLint("LogNotTimber")

            fun handleUriOverride(webView: WebView?, requestedUrl: Uri?): Boolean {
                android.util.Log.e("handleUriOverride", "=========== $requestedUrl")
                // Root or dashboard means the SSO login finished: fetch the access token
                if (requestedUrl?.path == "/" || requestedUrl?.path?.endsWith("/dashboard") == true) {
                    // Only the portal host triggers the token fetch. Other hosts with these paths
                    // are loaded by hand and still reported as handled.
                    if (requestedUrl.toString().contains("https://sso-portal.example/")) {
                        if (webView == null) {
                            return true
                        }

                        val accessTokenRoute = "$baseUrl/users/access_token"
                        webView.loadUrl(accessTokenRoute)
                    } else {
                        if (webView == null) {
                            return true
                        }
                        webView.loadUrl(requestedUrl.toString())
                    }
                    return true
                }
                if (requestedUrl?.path?.endsWith("/users/sign_in") == true) {
                    handleSsoError()
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.e("onPageFinished", "=========== $url")
                // Only the access-token page is parsed. evaluateJavascript returns the JSON.parse
                // result serialized as a JSON string, and that string becomes the login payload.
                if (url?.endsWith("users/access_token") == true) {
                    //parse data from page with js
                    ssoWebView.evaluateJavascript(
                        "(function(){ return JSON.parse(window.document.body.textContent) })();"
                    ) {
                        processLoggedInJson(it)
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.e("onPageStarted", "=========== $url")
                super.onPageStarted(view, url, favicon)
            }

            // Any certificate error cancels the load, so that page is never shown.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }

            // This entry point is for API 24 and later, and the string overload below serves older
            // releases. Both ask handleUriOverride first and fall back to the default client
            // behaviour when it returns false.
            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                return if (handleUriOverride(webView, request?.url)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(webView, request)
                }
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                return if (handleUriOverride(webView, Uri.parse(url))) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(webView, url)
                }
            }
        }

        // A null ssoInfo or endpoint leaves the WebView visible but blank.
        val endpoint = ssoInfo?.endpoint
        redirectURL = ssoInfo?.accessTokenRoute
        endpoint?.let { url ->
            ssoWebView.loadUrl(url)
        }
    }

    private fun setValuesFromBundle(bundle: Bundle?) {
        ssoInfo = bundle?.getParcelable(ARG_SSO_INFO)
    }

    // Called from the sign-in redirect and from a failed login chain. The view must exist, because
    // the snackbar anchors to the coordinator layout.
    fun handleSsoError() {
        coordinatorLayout_sso.snack(getString(R.string.login_error_no_server))
        (activity as? StartActivity)?.openLoginFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments, so a recreated fragment reuses the ssoInfo written by
        // onSaveInstanceState.
        setValuesFromBundle(savedInstanceState ?: arguments)
        // Remote WebView debugging is switched on only for debug builds.
        if (BuildConfig.BUILD_TYPE == "debug") {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_SSO_INFO, ssoInfo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return view ?: inflater.inflate(R.layout.fragment_login_sso_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView()
    }

    fun processLoggedInJson(jsonString: String ){
        Log.e("processLoggedInJson", "received SSO login response")
        // The success block runs only when the graph, its authentication service and the value
        // returned by loginWithSso are all non-null. A null at any step, including the result of
        // the last let, falls through to handleSsoError.
        context?.getGraph()?.let { appGraph ->
            appGraph.authenticationService?.let { authService ->
                authService.loginWithSso(jsonString)
            }
        }?.let {
            // Views are changed inside runOnUiThread. It hides the card and shows progress, then
            // clears session cookies and form data so the WebView session does not carry over, and
            // finally opens the main activity.
            runOnUiThread {
                cardViewSso.visibility= View.GONE
                loadingProgressSsoNewView.visibility = ProgressBar.VISIBLE

                    // clear cookies and session data!
                    CookieManager.getInstance().removeSessionCookies { }
                    ssoWebView.clearFormData()

                (activity as? StartActivity)?.startMainActivity()

            }
        }?:run {
            // we have an error here
            handleSsoError()
        }
    }

    companion object {
        const val TAG = "LoginSsoFragment"
        const val ARG_SSO_INFO = "ssoinfo"

        /**
         * Stores ssoInfo under ARG_SSO_INFO, the key that onCreate reads back through
         * setValuesFromBundle.
         */
        fun newInstance(ssoInfo: SsoInfo): LoginSsoFragment {

            val args = Bundle()
            args.putParcelable(ARG_SSO_INFO, ssoInfo)
            val fragment = LoginSsoFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
