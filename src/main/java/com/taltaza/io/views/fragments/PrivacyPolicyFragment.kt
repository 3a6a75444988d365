/*
 * Shows a full-screen dialog that keeps the user on the privacy policy until they accept it or log
 * off. newInstance stores the manager-only flag in the arguments, and onAttach reads it back.
 * onCreateView makes the window transparent and gives the root view focus so that the back key
 * reaches onKey. onViewCreated wires up the content text, then initLayout sets the starting view
 * state and listeners, and showInfo animates the views in after a delay. Accepting needs the
 * checkbox to be ticked and sends a course id to userService, whose callback asks MainActivity to
 * close the fragment.
 */
package com.taltaza.io.views.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.FragmentManager

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.util.animate
import com.taltaza.io.util.logOff
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.PDFViewerActivity
import com.taltaza.io.views.widgets.PrimaryButtonView

import com.pawegio.kandroid.runDelayed

class PrivacyPolicyFragment : AppCompatDialogFragment(), View.OnKeyListener {

    /**
     * Set by show and cleared by onDismiss, so this instance is not added a second time while it
     * is still showing.
     */
    private var shown = false
    /**
     * When true, accepting sends -1 as the course id and does not need a stored course.
     */
    private var userIsOnlyManager = false
    /**
     * Resolved on first access; if context is null at that moment, the null result is cached for
     * the rest of the fragment's life.
     */
    private val userPrefs by lazy {
        context?.let { context -> getGraph(context)?.userPrefs }
    }

    companion object {

        const val ARG_MANAGER_ONLY_USER = "arg_manager_only_user"

        fun newInstance(
            userIsManagerOnly: Boolean = false
        ) = PrivacyPolicyFragment().apply {

            val bundle = Bundle()
            bundle.putBoolean(ARG_MANAGER_ONLY_USER, userIsManagerOnly)
            arguments = bundle
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // getBoolean returns false when the key is absent, and missing arguments leave the default
        // false.
        arguments?.let { arguments -> userIsOnlyManager = arguments.getBoolean(ARG_MANAGER_ONLY_USER) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBar)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Transparent so that only the layout's own dark background shows, and that background
        // starts at alpha 0 and fades in.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        view?.apply {
            // Focusable in touch mode plus requestFocus lets hardware key events, including back,
            // reach onKey through this view.
            setOnKeyListener(this@PrivacyPolicyFragment)
            isFocusableInTouchMode = true
            requestFocus()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val contentText = view.findViewById<TextView>(R.id.privacyPolicyContent)
        contentText?.setOnClickListener {
            openPrivacyPolicy()
        }
        // Lets links inside the text be clicked, while a click elsewhere on the text opens the PDF
        // viewer.
        contentText?.movementMethod = LinkMovementMethod.getInstance()

        // initLayout must run before showInfo so that the animations start from the reset values.
        initLayout()
        showInfo()
    }

    private fun initLayout() {

        // Reset Logout Button
        view?.findViewById<AppCompatButton>(R.id.buttonLogoutPrivacyPolicy)?.alpha = 0f

        // Reset the background before it is animated in
        view?.findViewById<View>(R.id.privacyPolicyDarkBackground)?.alpha = 0f

        // Reset the info card before it is animated in
        view?.findViewById<CardView>(R.id.privacyPolicyCard)?.scaleX = 0.9f
        // The card starts at 90% scale and 80 pixels lower, and showInfo springs it to scale 1 and
        // offset 0.
        view?.findViewById<CardView>(R.id.privacyPolicyCard)?.scaleY = 0.9f
        view?.findViewById<CardView>(R.id.privacyPolicyCard)?.translationY = 80f

        context?.let { context ->
            getGraph(context)?.analyticsService?.let { analyticsService ->
                val currentContext = this@PrivacyPolicyFragment.context ?: return
                analyticsService.logAnalyticsEvent(currentContext, "showed_privacy_popup")
            }
        }

        view?.findViewById<PrimaryButtonView>(R.id.buttonAcceptPrivacyPolicy)?.setOnClickListener {

            if (view?.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy)?.isChecked == true) {

                val user = userPrefs?.user
                // Example: a manager-only user sends -1; anyone else sends the stored course id,
                // and a null id stops the request below.
                val courseId = if (userIsOnlyManager) -1L else userPrefs?.getCourse()?.id

                if (courseId == null || user == null) {

                    activity?.let { activity ->
                        Toast.makeText(activity, "User and course data not available", Toast.LENGTH_LONG).show()
                    }
                    return@setOnClickListener
                }

                context?.let { context ->
                    getGraph(context)?.userService?.acceptLatestPolicyVersion(courseId) {
                        // Closes the dialog only from inside the acceptance callback, after
                        // userService has answered.
                        hideInfo()

                        this@PrivacyPolicyFragment.context?.let { context ->
                            getGraph(context)?.analyticsService?.let { analyticsService ->
                                this@PrivacyPolicyFragment.context?.let { context ->
                                    analyticsService.logAnalyticsEvent(context, "accepted_privacy_popup")
                                }
                            }
                        }
                    }
                }

            } else {
                // Reached when the button is tapped while the checkbox is unticked.
                view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)?.visibility = View.VISIBLE
            }
        }

        // Keeps the accept button in step with the checkbox: ticked means enabled, full opacity
        // and the error hidden; unticked means disabled, half opacity and the error shown.
        // INVISIBLE keeps the error's space in the layout.
        view?.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy)?.setOnCheckedChangeListener { _, isChecked ->

            view?.findViewById<PrimaryButtonView>(R.id.buttonAcceptPrivacyPolicy)?.isEnabled = isChecked

            if (isChecked) {
                view?.findViewById<PrimaryButtonView>(R.id.buttonAcceptPrivacyPolicy)?.alpha = 1.0f
                view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)?.visibility = View.INVISIBLE

            } else {
                view?.findViewById<PrimaryButtonView>(R.id.buttonAcceptPrivacyPolicy)?.alpha = 0.5f
                view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)?.visibility = View.VISIBLE
            }
        }

        view?.findViewById<AppCompatButton>(R.id.buttonLogoutPrivacyPolicy)?.setOnClickListener {

            val context = context ?: return@setOnClickListener
            getGraph(context)?.analyticsService?.logAnalyticsEvent(context, "declined_privacy_popup")

            // Logs off with an empty completion callback.
            logOff(context) {}
        }
    }

    private fun openPrivacyPolicy() {

        // Returns silently when no user is stored.
        val user = userPrefs?.user ?: return
        PDFViewerActivity()
        val intent = Intent(activity, PDFViewerActivity::class.java)
        // The viewer activity receives the policy address under the "url" key.
        intent.putExtra("url", user.policyLink)
        startActivity(intent)
    }

    override fun show(manager: FragmentManager, tag: String?) {

        // Further calls are ignored until onDismiss clears the flag.
        if (shown) return

        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        // Allows the dialog to be added even after the host has saved its state, at the risk of
        // the transaction being lost if the state is restored.
        ft.commitAllowingStateLoss()

        shown = true
    }

    override fun onDismiss(dialog: DialogInterface) {

        shown = false

        super.onDismiss(dialog)
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {

                // Back finishes this activity and those below it with the same affinity, so the
                // policy cannot be closed with back; returning true consumes the key, and other
                // keys return false.
                activity?.finishAffinity()
                return true
            }
        }
        return false
    }

    /**
     * Closing is handed to MainActivity; with any other host activity this does nothing.
     */
    private fun hideInfo() {

        (activity as? MainActivity)?.closePrivacyPolicyFragment()
    }

    private fun showInfo() {

        // Animate the card, background and logout button in after a delay
        runDelayed(1000L) {

            // Skips the animation if the fragment was detached during the one-second delay.
            val activity = activity ?: return@runDelayed

            // Springs the card and the fade views from the values set in initLayout to their final
            // ones: scale 1, offset 0 and alpha 1.
            animate(activity, view?.findViewById<View>(R.id.privacyPolicyCard), 1f, 0.75f, 250f, DynamicAnimation.SCALE_X).start()
            animate(activity, view?.findViewById<View>(R.id.privacyPolicyCard), 1f, 0.75f, 250f, DynamicAnimation.SCALE_Y).start()
            animate(activity, view?.findViewById<View>(R.id.privacyPolicyCard), 0f, 0.75f, 250f, DynamicAnimation.TRANSLATION_Y).start()
            animate(activity, view?.findViewById<View>(R.id.privacyPolicyDarkBackground), 1f, 0.75f, 300f, DynamicAnimation.ALPHA).start()
            animate(activity, view?.findViewById<View>(R.id.buttonLogoutPrivacyPolicy), 1f, 0.75f, 300f, DynamicAnimation.ALPHA).start()
        }
    }
}
