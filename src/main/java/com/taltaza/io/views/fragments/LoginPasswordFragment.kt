/*
 * Lets the user ask for a password reset by email, then shows a confirmation screen. Four fields
 * hold the screen state, and updateUi redraws every widget from them, so each handler changes
 * state first and then calls it. A submit tap or a keyboard action runs tryToRequestNewPassword,
 * which checks the lowercased address and either shows an error or passes it to
 * requestNewPassword. That method calls the authentication service, whose callback sets
 * passwordRequested and turns the form into a confirmation with a back-to-login button. Email and
 * that flag come from arguments or saved state in onCreate, and onSaveInstanceState stores them
 * again.
 */
package com.taltaza.io.views.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.getPxTodp
import com.taltaza.io.util.isEmailValid
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.widgets.MeasurableConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class LoginPasswordFragment : Fragment() {

    private var error : String? = null
    private var email : String? = null
    /**
     * True while a reset call is in flight; it disables the submit button and blocks repeated
     * keyboard submits.
     */
    private var submitting = false
    /**
     * Once true, the shown code never sets it back, so the form stays in its confirmation state.
     */
    private var passwordRequested = false

    companion object {
        const val ARG_EMAIL = "email"
        const val TAG = "LoginPasswordFragment"
        private const val STATE_PASSWORD_REQUESTED = "passwordRequested"

        fun newInstance() = LoginPasswordFragment()
    }

    private fun addEvents() {
        view?.findViewById<Button>(R.id.btnSubmit)?.setOnClickListener {
            tryToRequestNewPassword()
        }

        view?.findViewById<EditText>(R.id.fldEmail)?.afterTextChanged {
            updateUi()
        }

        // Returning false lets the keyboard still run its default action after the request starts.
        view?.findViewById<EditText>(R.id.fldEmail)?.setOnEditorActionListener{ _, id, _ ->
            when (id) {
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    if (!submitting) tryToRequestNewPassword()
                }
            }
            false
        }
    }

    private fun requestNewPassword(email: String) {
        // If there is no context, graph or authentication service, nothing is sent and submitting
        // stays true, which leaves the button disabled with the spinner showing.
        submitting = true
        updateUi()
        context?.let { context ->
            getGraph(context)?.let { graph ->
                graph.authenticationService?.postResetPassword(email) {
                    passwordRequested = true
                    submitting = false
                    updateUi()
                }
            }
        }
    }

    private fun setValuesFromBundle(bundle: Bundle?) {
        this.email = bundle?.getString(ARG_EMAIL)
        // Arguments from newInstance carry no flag, so a new fragment starts with the form, not
        // the confirmation.
        this.passwordRequested = bundle?.getBoolean(STATE_PASSWORD_REQUESTED) ?: false
    }

    private fun tryToRequestNewPassword() {
        error = null

        val email = view?.findViewById<EditText>(R.id.fldEmail)?.text.toString().lowercase(Locale.ROOT)

        if (!email.isEmailValid()) {
            view?.findViewById<EditText>(R.id.fldEmail)?.requestFocus()
            error = getString(R.string.error_invalid_email)
            updateUi()
        }
        else {
            requestNewPassword(email)
        }
    }

    private fun updateUi() {
        if (error != null) {
            view?.findViewById<TextView>(R.id.textPasswordError)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.textPasswordError)?.text = error
            view?.findViewById<View>(R.id.emailErrorBg)?.visibility = View.VISIBLE
        }
        else {
            view?.findViewById<TextView>(R.id.textPasswordError)?.visibility = View.GONE
            view?.findViewById<View>(R.id.emailErrorBg)?.visibility = View.GONE
        }

        if (submitting) {
            view?.findViewById<Button>(R.id.btnSubmit)?.isEnabled = false
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }
        else {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.btnSubmit)?.isEnabled = true
        }


        // This block runs last, so it overrides the error text shown above; it hides the form
        // fields and reuses the submit button.
        if (passwordRequested) {
            view?.findViewById<TextView>(R.id.requestPasswordHint)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.textPasswordError)?.visibility = View.GONE
            view?.findViewById<TextInputLayout>(R.id.fldLayoutEmail)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.labelEmail)?.visibility = View.GONE

            view?.findViewById<TextView>(R.id.forgotPasswordHeader)?.text = getText(R.string.login_password_is_sent)
            view?.findViewById<Button>(R.id.btnSubmit)?.text = getText(R.string.login_goback)
            // Replaces the submit listener set in addEvents; because onResume calls updateUi after
            // onViewCreated, a restored fragment also gets this listener.
            view?.findViewById<Button>(R.id.btnSubmit)?.setOnClickListener {
                (activity as? StartActivity)?.openLoginFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments when it is present; both use the same email key.
        setValuesFromBundle(if (savedInstanceState == null) arguments else savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses a view that already exists instead of inflating a second one.
        return view ?: inflater.inflate(R.layout.fragment_login_password, container, false)
    }

    override fun onResume() {
        super.onResume()

        updateUi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_arrow_left)
        view.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon?.setColorFilter(
            ContextCompat.getColor(activity ?: return, R.color.loginEllipsis),
            PorterDuff.Mode.SRC_IN)
        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Hide the logo when the top layout gets too small (e.g. keyboard shown)
        view.findViewById<MeasurableConstraintLayout>(R.id.viewTopLayout)?.setOnSizeChangedListener { oldValue, newValue ->
            val newValueDp = newValue.getPxTodp()
            // The threshold is 100 dp, so a layout shrunk to 80 dp hides the logo and one at 120
            // dp shows it.
            this@LoginPasswordFragment.view?.findViewById<ImageView>(R.id.viewLogo)?.visibility =
                if (newValueDp < 100) View.GONE else View.VISIBLE
        }

        if (email != null) {
            view.findViewById<EditText>(R.id.fldEmail)?.setText(email)
        }

        addEvents()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the email member taken from the bundle, not the text currently in the field.
        outState.putString(ARG_EMAIL, email)
        outState.putBoolean(STATE_PASSWORD_REQUESTED, passwordRequested)
    }
}
