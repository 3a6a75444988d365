/*
 * Runs the second-factor login screen: it reads a code from a text field and an optional checkbox,
 * sends both to the authentication service from the app graph, and on success hands control to the
 * host StartActivity's startMainActivity, otherwise reveals an error label and its background.
 * Submission can start from the submit button or from the keyboard's send, next or done action. A
 * size listener on the top layout hides the logo when that area gets short.
 */
package com.taltaza.io.views.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.taltaza.io.R
import com.taltaza.io.extensions.getPxTodp
import com.taltaza.io.getGraph
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.widgets.MeasurableConstraintLayout

class TwoFactorAuthFragment : Fragment() {

    companion object {
        const val TAG = "TwoFactorAuthFragment"
        fun newInstance() = TwoFactorAuthFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = view ?: inflater.inflate(R.layout.fragment_two_factor_authentication, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_arrow_left)
        // If the fragment has no activity at this point, onViewCreated returns here, and none of
        // the listeners below get set.
        view?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon?.setColorFilter(
                ContextCompat.getColor(activity ?: return, R.color.loginEllipsis), PorterDuff.Mode.SRC_IN)
        view?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { activity?.onBackPressed() }

        view?.findViewById<MeasurableConstraintLayout>(R.id.viewTopLayout)?.setOnSizeChangedListener { _, height ->
            val size = height.getPxTodp()
            this@TwoFactorAuthFragment.view?.findViewById<AppCompatImageView>(R.id.viewLogo)?.visibility = if (size < 100) View.GONE else View.VISIBLE
        }

        view?.findViewById<AppCompatButton>(R.id.btnSubmit)?.setOnClickListener {
            submit2FactorAuthCode()
        }

        view?.findViewById<EditText>(R.id.codeEditText)?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // All three keyboard actions submit the code, and every branch returns false, so
                // the action is never reported as handled.
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE -> {
                    submit2FactorAuthCode()
                    false
                }
                else -> false
            }
        }

    }

    private fun submit2FactorAuthCode() {
        val code = view?.findViewById<EditText>(R.id.codeEditText)!!.text.toString()
        // An absent checkbox counts as unchecked, so the service receives false.
        val disableValidation = view?.findViewById<CheckBox>(R.id.disableCheckbox)?.isChecked ?: false
        context?.getGraph()?.authenticationService?.post2FactorAuthenticationCode(code, disableValidation) { response ->
            if (response.data?.authenticated == true) {
                (activity as? StartActivity ?: return@post2FactorAuthenticationCode)
                        .startMainActivity()
            } else {
                // A failed or empty response shows both the error text and its background view.
                view?.findViewById<TextView>(R.id.textLoginCodeError)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.loginCodeErrorBg)?.visibility = View.VISIBLE
            }
        }
    }
}
