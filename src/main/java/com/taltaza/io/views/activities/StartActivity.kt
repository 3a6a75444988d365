/*
 * Acts as the app's entry screen. It sends deep links and push-notification extras to the right
 * place, blocks rooted devices outside the debug and staging flavors, and hosts the login-flow
 * fragments. handleIntent and onCreate fill notificationID, conversationId and comesFromDeepLink,
 * and startMainActivity later reads them to pick a destination. After a fresh login, the view
 * model's userHasAChoice result, observed from onCreate, decides between the profile screen and
 * the main screen. All login fragments replace android.R.id.content under one shared tag, so
 * onResume can tell whether any of them is already showing.
 */
package com.taltaza.io.views.activities

import com.scottyab.rootbeer.RootBeer

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.changeStatusBarColor
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.models.SsoInfo
import com.taltaza.io.services.CourseService
import com.taltaza.io.util.updateBaseContextLocale
import com.taltaza.io.viewmodel.StartViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.LoginFragment
import com.taltaza.io.views.fragments.LoginPasswordFragment
import com.taltaza.io.views.fragments.LoginSsoFragment
import com.taltaza.io.views.fragments.RootDeviceDetectedFragment
import com.taltaza.io.views.fragments.TwoFactorAuthFragment

class StartActivity : AppCompatActivity() {
    private val userPrefs by lazy { getGraph(this).userPrefs }
    private val courseService by lazy { getGraph(this).courseService }
    private val viewModel: StartViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory.getInstance(this)
        )[StartViewModel::class.java]
    }
    /**
     * Zero means no notification to open. It is only set when the launch extras have type Inform.
     */
    private var notificationID: Long = 0
    private var conversationId: Long = 0
    /**
     * Set whenever an intent carries a URI. It makes startMainActivity open profile settings
     * instead of the main screen, and it is reset there.
     */
    private var comesFromDeepLink = false

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_ID = "id"
        private const val TYPE_INFORM = "Inform"
        private const val ARG_FRAGMENT_ROOT_DEVICE_DETECTED = "rootdevicedetected"
        private const val ACTIVE_FRAGMENT_TAG = "active_fragment"
    }

    /**
     * The result comes back asynchronously through the userHasAChoice observer registered in
     * subscribe.
     */
    private fun checkIfUserHasAChoice() {
        viewModel.checkIfUserHasAChoice()
    }


   /**
    * The branches are checked in priority order: conversation, notification, fresh login, stored
    * course without a deep link, and finally profile settings. For example, if conversationId is 5
    * and notificationID is 7, the conversation screen opens. Only the first two branches reach the
    * task stack launch at the end; the others return early.
    */
   fun startMainActivity(userJustLoggedIn: Boolean = false) {
        var intent: Intent = if (conversationId != 0.toLong()) {
            Intent(applicationContext, ConversationActivity::class.java).apply {
                putExtra("conversation_id", conversationId)
            }
        } else if (notificationID != 0.toLong()) {
            Intent(applicationContext, NotificationsActivity::class.java).apply {
                putExtra("ARG_NOTIFICATIONID", notificationID)
                putExtra("comes_from_notification", true)
            }
        } else if (userJustLoggedIn) {
            checkIfUserHasAChoice()
            return
        } else if (!comesFromDeepLink && userPrefs.course != null) {
            openMainActivity()
            return
        } else {
            comesFromDeepLink = false
            openProfileActivityWithOpenDrawer(true)
            return
        }
        // Rebuilds the declared parent chain, so Back from the conversation or notifications
        // screen lands on its parent instead of leaving the app.
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities()
    }

    private fun deviceIsRoot(): Boolean {
        return RootBeer(this).isRooted
    }

    private fun goToWebViewActivity(data: Uri) {
        // Clears both persistent and session cookies before loading the link, so the web view
        // starts without an earlier login session. The completion callbacks are ignored.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies {}
        cookieManager.removeSessionCookies {}
        val intent = Intent(this, WebViewActivity::class.java)
            .putExtra("initial_url", data.toString())
        startActivity(intent)
    }

    /**
     * With a URI, only password-reset and invite links open the web view; any other URI just sets
     * the deep-link flag. Without a URI, the notification and conversation extras are read
     * instead.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            intent.data?.let {
                comesFromDeepLink = true
                if (intent.data.toString().contains("users/password?") ||
                    intent.data.toString().contains("invite?")
                ) {
                    intent.data?.let {
                        goToWebViewActivity(it)
                    }
                }
            } ?: run {
                if (intent.extras != null) {
                    // Extras are compared through toString, so both string and numeric values
                    // match. A non-numeric id becomes 0, which means no notification.
                    if (intent.extras?.get(ARG_TYPE).toString() == TYPE_INFORM)
                        notificationID =
                            intent.extras?.get(ARG_ID).toString().toLongOrNull() ?: 0.toLong()
                    // Tries the string form first, where "42" becomes 42. If that gives 0, the
                    // long-extra fallback below is tried.
                    conversationId =
                        intent.extras?.get("conversation_id")?.toString()?.toLongOrNull() ?: 0

                    // Fall back to a conversation id passed as a long extra
                    if (conversationId == 0.toLong())
                        conversationId = intent.getLongExtra("conversation_id", 0)

                }
            }
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
    }

    /**
     * The parameter shadows the field of the same name and defaults to false when called from the
     * userHasAChoice observer.
     */
    private fun openProfileActivityWithOpenDrawer(comesFromDeepLink: Boolean = false) {
        val intent = Intent(this, ProfileSettingsActivity::class.java)
        intent.putExtra("open_drawer", true)
        intent.putExtra("comes_from_deep_link", comesFromDeepLink)
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities()
    }

    private fun showRootDeviceAlert() {
        val fragmentManager = supportFragmentManager.beginTransaction()

        // onResume calls this on every resume, so any earlier alert with the same tag is removed
        // first to avoid stacking duplicate dialogs.
        val oldFragment =
            supportFragmentManager.findFragmentByTag(ARG_FRAGMENT_ROOT_DEVICE_DETECTED)
        oldFragment?.let {
            fragmentManager.remove(oldFragment)
        }

        fragmentManager.addToBackStack(null)
        RootDeviceDetectedFragment().show(fragmentManager, ARG_FRAGMENT_ROOT_DEVICE_DETECTED)
    }

    /**
     * Registered in onCreate so the observer exists before startMainActivity can trigger the
     * check.
     */
    private fun subscribe() {
        viewModel.userHasAChoice.observeNonNull(this) {
            if (it) openProfileActivityWithOpenDrawer()
            else openMainActivity()
        }
    }

    /**
     * Wraps the context with the app's locale before any resources are resolved.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(updateBaseContextLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        subscribe()

        // When a URI is present, the extras are not read, so a deep link takes precedence over
        // notification data.
        if (this.intent.data != null) {
            comesFromDeepLink = true
            intent?.let {
                intent.data?.let {
                    if (intent.data.toString().contains("users/password?") ||
                        intent.data.toString().contains("invite?")
                    ) {
                        intent.data?.let {
                            goToWebViewActivity(it)
                        }
                    }
                }
            }

        } else {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        handleIntent(newIntent)
    }

    override fun onResume() {
        super.onResume()
        // The early return skips the login routing, so no login fragment is placed under the root
        // alert.
        if (BuildConfig.FLAVOR != "debug"
            && BuildConfig.FLAVOR != "staging"
            && deviceIsRoot()
        ) {
            showRootDeviceAlert()
            return
        }
        // Only routes onward when a session exists and pending2FA equals false.
        if (userPrefs.authentication != null && userPrefs.pending2FA == false)
            startMainActivity()
        // This check still runs after startMainActivity. The login fragment is only added when no
        // login-flow fragment holds the shared tag, so a 2FA, reset or SSO screen survives a
        // resume.
        if (supportFragmentManager.findFragmentByTag(ACTIVE_FRAGMENT_TAG) == null) {
            openLoginFragment()
        }
    }

    override fun onStart() {
        // Colors the status bar before super.onStart runs.
        changeStatusBarColor(this, ContextCompat.getColor(this, R.color.systemBarColor))
        super.onStart()
    }

    /**
     * The 2FA, reset and SSO screens are pushed onto the back stack so Back returns to the
     * previous login step. openLoginFragment is not, because it is the root.
     */
    fun open2FAFragment() {
        val fragment = TwoFactorAuthFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, ACTIVE_FRAGMENT_TAG)
            .addToBackStack("TwoFactorAuthFragment")
            .commit()
    }

    fun openLoginFragment() {
        val fragment = LoginFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, ACTIVE_FRAGMENT_TAG)
            .commit()
    }

    fun openResetPasswordFragment(email: String?) {
        val fragment = LoginPasswordFragment.newInstance()
        // A null or blank email leaves the fragment without arguments.
        if (!email.isNullOrBlank()) {
            val bundle: Bundle = Bundle()
            bundle.putString("email", email)
            fragment.arguments = bundle
        }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, ACTIVE_FRAGMENT_TAG)
            .addToBackStack("LoginPasswordFragment")
            .commit()
    }

    fun openSsoFragment(ssoInfo: SsoInfo) {
        val fragment = LoginSsoFragment.newInstance(ssoInfo)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, ACTIVE_FRAGMENT_TAG)
            .addToBackStack("LoginSsoFragment")
            .commit()
    }
}
