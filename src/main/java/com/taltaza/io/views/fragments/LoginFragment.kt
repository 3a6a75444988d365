/*
 * Drives a two-step sign-in form: the first submit sends the lowercased email to the
 * authentication service's SSO lookup, which either hands off to an SSO screen on the host
 * StartActivity or marks the address as checked and reveals the password field. The second submit,
 * with a checked address, calls login and routes to a 2FA screen, the main activity, a toast or an
 * inline error. Boolean fields on the fragment hold the form state. Most handlers change these
 * fields and then call updateUi, which maps them onto view visibility, texts and the submit
 * button. Only the checked address survives recreation, under the "checked_email" bundle key.
 */
package com.taltaza.io.views.fragments

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.parseAsHtml
import androidx.fragment.app.Fragment

import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.data.networking.RequestException
import com.taltaza.io.data.networking.TokenException
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.getPxTodp
import com.taltaza.io.extensions.onClick
import com.taltaza.io.util.isEmailValid
import com.taltaza.io.util.privacyPolicyUrl
import com.taltaza.io.views.activities.CreateAccountActivity
import com.taltaza.io.views.activities.PDFViewerActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.widgets.MeasurableConstraintLayout
import com.google.android.material.textfield.TextInputLayout

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

class LoginFragment : Fragment() {
    /**
     * Non-null once the SSO lookup returned no SSO URL for this address, and null while the form
     * is on the email step. It is compared against the lowercased email text, so it is stored
     * lowercased.
     */
    private var checkedEmailAddress: String? = null
    /**
     * Set just before the SSO screen opens. The next updateUi clears it along with submitting, so
     * on return through onResume the spinner goes away and the button works again.
     */
    private var ssoIsStarted: Boolean = false
    /**
     * Set when the email fails isEmailValid and cleared only inside the SSO lookup callback.
     */
    private var emailError: Boolean = false
    /**
     * passwordError and accountLocked come from a RequestException and accountNotFound from a
     * TokenException. All three are cleared at the start of attemptLogin and when the email is
     * edited away from the checked address.
     */
    private var passwordError: Boolean = false
    private var accountNotFound: Boolean = false
    private var accountLocked: Boolean = false
    /**
     * True while a request is in flight, which makes updateUi disable the submit button and show
     * the progress bar.
     */
    private var submitting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments. Both are read with the same key, so arguments carrying
        // that key open the fragment directly on the password step.
        setValuesFromBundle(savedInstanceState ?: this.arguments)

        Log.i("checkedEmailAddress", if (this.checkedEmailAddress === null) "null" else this.checkedEmailAddress!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView?>(R.id.loginWelcomeText)?.text = getString(R.string.log_in)

        // Hide the top layout when the available height drops below 400dp
        view.findViewById<MeasurableConstraintLayout>(R.id.layout)?.setOnSizeChangedListener { _, height ->
            val pxTodp = getPxTodp(height.toInt())

            // The top layout is looked up again from the fragment's current view on each size
            // change, and the callback does nothing once the view is gone.
            val topView = this@LoginFragment.view?.findViewById<ConstraintLayout>(R.id.viewTopLayout)
                    ?: return@setOnSizeChangedListener

            if (pxTodp < 400) {
                topView.visibility = View.GONE
            } else {
                topView.visibility = View.VISIBLE
            }
        }

        view.findViewById<Toolbar?>(R.id.toolbar)?.inflateMenu(R.menu.menu_login)

        // The version label shows only for the debug and staging build types and is hidden for all
        // others.
        if (BuildConfig.BUILD_TYPE == "debug") {
            val versionName = BuildConfig.VERSION_NAME
            view.findViewById<TextView?>(R.id.labelVersion)?.text = "DEBUG build v$versionName "
        } else if (BuildConfig.BUILD_TYPE == "staging") {
            val versionName = BuildConfig.VERSION_NAME
            view.findViewById<TextView?>(R.id.labelVersion)?.text = "STAGING ALPHA build v$versionName "
        } else {
            view.findViewById<TextView?>(R.id.labelVersion)?.visibility = View.GONE
        }

        // The not-found message carries an HTML mailto link. These three settings make links in
        // the error text tappable and give them the support color.
        view.findViewById<TextView?>(R.id.textPasswordError)?.setLinksClickable(true)

        view.findViewById<TextView?>(R.id.textPasswordError)?.setLinkTextColor(resources.getColor(R.color.contactSupportColor))

        view.findViewById<TextView?>(R.id.textPasswordError)?.movementMethod = LinkMovementMethod.getInstance()

        addEvents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("checked_email", checkedEmailAddress)
    }

    private fun setValuesFromBundle(state: Bundle?) {
        checkedEmailAddress = state?.getString("checked_email")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the already created view if there is one instead of inflating a new layout.
        return this.view ?:inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the flag state on return to this screen, which also releases a pending SSO
        // submit through ssoIsStarted.
        updateUi()
    }

    private fun addEvents() {
        // Opens the reset screen with the lowercased email text, and does nothing if the host is
        // not a StartActivity.
        view?.findViewById<TextView?>(R.id.btnResetPassword)?.setOnClickListener {
            val startActivity = (activity as? StartActivity) ?: return@setOnClickListener
            val email = this.view?.findViewById<EditText?>(R.id.fldEmail)?.text.toString()
                .lowercase(Locale.ROOT)
            startActivity.openResetPasswordFragment(email)
        }

        view?.findViewById<AppCompatButton?>(R.id.btnSubmit)?.setOnClickListener {
            submitForm()
        }

        view?.findViewById<Toolbar?>(R.id.toolbar)?.setOnMenuItemClickListener { item ->
            handleMenuItemClick(item)
        }

        view?.findViewById<EditText?>(R.id.fldEmail)?.afterTextChanged {
            // Editing the email to anything other than the checked address returns the form to the
            // email step. The password error flags are cleared here.
            if (it.lowercase(Locale.ROOT) != this.checkedEmailAddress) {
                this.checkedEmailAddress = null
                this.passwordError = false
                this.accountLocked = false
                this.accountNotFound = false
                updateUi()
            }
        }

        // Password edits only re-render the form and clear no error flag.
        view?.findViewById<EditText?>(R.id.fldPassword)?.afterTextChanged {
            updateUi()
        }

        // Both fields submit on the keyboard actions accepted by submitOnEnter.
        view?.findViewById<EditText?>(R.id.fldEmail)?.setOnEditorActionListener { _, i, _ ->
            return@setOnEditorActionListener submitOnEnter(i)
        }

        view?.findViewById<EditText?>(R.id.fldPassword)?.setOnEditorActionListener { _, i, _ ->
            return@setOnEditorActionListener submitOnEnter(i)
        }

        view?.findViewById<TextView?>(R.id.signUpButton)?.onClick {
            val intent = Intent(requireActivity(), CreateAccountActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Only the privacy_policy item is handled here. Returning false leaves every other item to
     * default handling.
     */
    private fun handleMenuItemClick(item: MenuItem): Boolean {
        Log.i("handleMenuItemClick", item.itemId.toString())

        if (item.itemId == R.id.privacy_policy) {
            val privacyPolicyActivity = PDFViewerActivity()
            val intent = Intent(activity, privacyPolicyActivity::class.java)
            // The viewer gets the policy address in the "url" extra.
            intent.putExtra("url", privacyPolicyUrl(requireContext()))
            startActivity(intent)
            return true
        }

        return false
    }

    private fun updateUi() {
        // Any of the three flags shows the shared error box. The text follows a fixed priority:
        // locked over wrong credentials over not found. With both accountLocked and passwordError
        // set, the locked message wins. The result is parsed as HTML so the link renders.
        if (passwordError || accountLocked || accountNotFound) {
            this.view?.findViewById<TextView>(R.id.textPasswordError)?.visibility =
                    View.VISIBLE
            this.view?.findViewById<View>(R.id.passwordErrorBg)?.visibility =
                    View.VISIBLE

            this.view?.findViewById<TextView>(R.id.textPasswordError)?.text = (if(accountLocked) getString(R.string.account_locked) else if (passwordError) (getString(R.string.login_email_password_incorrect)) else {
                "Couldn't find your account. Please contact <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a>"
            }).parseAsHtml()
        } else {
            this.view?.findViewById<TextView>(R.id.textPasswordError)?.visibility =
                    View.GONE
            this.view?.findViewById<View>(R.id.passwordErrorBg)?.visibility =
                    View.GONE
        }

        if (emailError) {
            this.view?.findViewById<TextView>(R.id.textEmailError)?.visibility =
                    View.VISIBLE
            this.view?.findViewById<View>(R.id.emailErrorBg)?.visibility =
                    View.VISIBLE
        } else {
            this.view?.findViewById<TextView>(R.id.textEmailError)?.visibility =
                    View.GONE
            this.view?.findViewById<View>(R.id.emailErrorBg)?.visibility =
                    View.GONE
        }

        // A null checked address means the email step: the password field, its label and the reset
        // link are hidden, the hint is shown and the button reads as next page. Otherwise the form
        // shows the password step.
        if (this.checkedEmailAddress === null) {
            this.view?.findViewById<TextInputLayout>(R.id.fldLayoutPassword)?.visibility =
                View.GONE
            this.view?.findViewById<TextView>(R.id.labelPassword)?.visibility = View.GONE
            this.view?.findViewById<TextView>(R.id.btnResetPassword)?.visibility = View.GONE
            this.view?.findViewById<TextView>(R.id.hintEnterEmail)?.visibility = View.VISIBLE

            this.view?.findViewById<AppCompatButton>(R.id.btnSubmit)?.text =
                    getString(R.string.next_page)
        } else {
            this.view?.findViewById<TextInputLayout>(R.id.fldLayoutPassword)?.visibility =
                View.VISIBLE
            this.view?.findViewById<TextView>(R.id.labelPassword)?.visibility = View.VISIBLE
            this.view?.findViewById<TextView>(R.id.btnResetPassword)?.visibility = View.VISIBLE
            this.view?.findViewById<TextView>(R.id.hintEnterEmail)?.visibility = View.GONE

            this.view?.findViewById<AppCompatButton>(R.id.btnSubmit)?.text =
                    getString(R.string.login_login)
        }

        // Consumes the SSO handoff marker on the first updateUi after it is set, so submitting
        // stays true only until the user comes back.
        if (ssoIsStarted) {
            ssoIsStarted = false
            this.submitting = false
        }
        if (submitting) {
            this.view?.findViewById<AppCompatButton>(R.id.btnSubmit)?.isEnabled = false
            this.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.VISIBLE
        } else {
            this.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
            this.view?.findViewById<AppCompatButton>(R.id.btnSubmit)?.isEnabled = true
        }
    }

    private fun submitOnEnter(keyCode: Int): Boolean {
        // Send, next and done all submit; other action codes are ignored.
        if (keyCode == EditorInfo.IME_ACTION_SEND || keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_DONE) {
            submitForm()
        }

        return false
    }

    private fun submitForm() {
        // Lowercased with Locale.ROOT so the comparison with checkedEmailAddress ignores case the
        // same way on every device locale.
        val email = this.view?.findViewById<EditText?>(R.id.fldEmail)?.text.toString().lowercase(Locale.ROOT)
        val password = this.view?.findViewById<EditText?>(R.id.fldPassword)?.text.toString()

        // Validate input
        if (!email.isEmailValid()) {
            this.view?.findViewById<EditText?>(R.id.fldEmail)?.requestFocus()
            this.emailError = true
            updateUi()
            return
        }

        // The step is chosen by checkedEmailAddress: null runs the SSO lookup, otherwise login
        // runs with the typed password.
        if (this.checkedEmailAddress === null) {
            checkIsSsoEmail(email)
        } else {
            attemptLogin(email, password)
        }
    }

    private fun checkIsSsoEmail(email: String) {
        // The spinner is shown before the graph and service are resolved.
        this.submitting = true
        updateUi()

        val graph = this.context?.let {
            getGraph(it)
        } ?: return

        val authenticationService = graph.authenticationService ?: return

        // A result with no error and non-null data counts as an SSO address, and the data goes to
        // openSsoFragment. Any other result, including an error, treats the address as a regular
        // account and moves to the password step.
        authenticationService.getSsoUrl(email) {
            this.emailError = false
            this.passwordError = false

            if (it.error === null && it.data !== null) {
                val startActivity = activity as? StartActivity ?: return@getSsoUrl
                // submitting stays true so the button remains disabled while the SSO screen is
                // open. ssoIsStarted lets the next updateUi release it.
                ssoIsStarted = true
                startActivity.openSsoFragment(it.data)
            } else {
                this.submitting = false
                this.checkedEmailAddress = email

                updateUi()

                this.view?.findViewById<EditText?>(R.id.fldPassword)?.requestFocus()
            }
        }
    }

    private fun attemptLogin(username: String, password: String) {
        // Old login errors are cleared so the spinner shows without a stale message.
        this.passwordError = false
        this.accountLocked = false
        this.accountNotFound = false
        this.submitting = true
        updateUi()

        val graph = this.context?.let {
            getGraph(it)
        } ?: return

        val authenticationService = graph.authenticationService ?: return

        authenticationService.login(username, password) {
            // submitting is cleared first so every later updateUi in this callback re-enables the
            // button.
            this.submitting = false

            if (it.error === null) {
                val startActivity = activity as? StartActivity ?: return@login

                // Redirect to 2FA page
                if (it.data?.twoFAEnabled == true) {
                    // Re-renders to drop the spinner before opening 2FA. The main-activity path
                    // leaves without re-rendering.
                    updateUi()
                    startActivity.open2FAFragment()
                } else {
                    startActivity.startMainActivity(true)
                }
            } else {
                // Check connection error
                if (it.error is UnknownHostException || it.error is SSLHandshakeException || it.error is SSLException ||
                    it.error is SocketTimeoutException
                ) {
                    activity?.let { activity ->
                        Toast.makeText(
                            activity,
                            R.string.error_no_internet_connection,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    updateUi()
                    return@login
                }

                // Check auth error
                if (it.error is RequestException) {
                    // A RequestException whose response error code is "account_locked" sets
                    // accountLocked. Any other RequestException, including one with a null
                    // response, counts as wrong credentials.
                    val errorCopy = (it.error as RequestException).response
                    val localAccountLocked = errorCopy?.error == "account_locked"
                    if (localAccountLocked) {
                        accountLocked = true
                    } else {
                        passwordError = true
                    }
                } else if (it.error is TokenException) {
                    // A TokenException is shown as the not-found message with the support link.
                    accountNotFound = true
                } else {
                    // Other error types set no flag and only refresh the UI.
                    updateUi()
                    return@login
                }

                updateUi()
            }
        }
    }

    companion object {
        /**
         * Same key that onSaveInstanceState writes and setValuesFromBundle reads.
         */
        const val ARG_CHECKED_EMAIL = "checked_email"
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
