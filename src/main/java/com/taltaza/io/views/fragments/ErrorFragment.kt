/*
 * Shows an error card whose title, body and single button are chosen by a type string passed in
 * the fragment arguments. newInstance stores that string, onCreate reads it back into errortype,
 * and onViewCreated fills the card once the view exists, because every update goes through
 * findViewById on view. The button's action follows from the chosen strings: login errors log out
 * and recheck the account, retry buttons poll the connection every five seconds on a Timer, and
 * support buttons open an email. Once the connection is back, the host activity is finished and
 * MainActivity is started again.
 */
package com.taltaza.io.views.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.services.AuthenticationService
import com.taltaza.io.util.isDataConnectionAvailable
import com.taltaza.io.util.sendEmailToUser
import com.taltaza.io.views.activities.BaseActivity
import com.taltaza.io.views.activities.MainActivity
import com.pawegio.kandroid.runOnUiThread
import java.util.Timer
import java.util.TimerTask

/**
 * A simple [Fragment] subclass.
 * Use the [ErrorFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ErrorFragment : Fragment() {
    /**
     * Stays null when the fragment has no arguments or no type key, and the card is then left
     * unfilled apart from hiding the spinner.
     */
    private var errortype: String? = null
    /**
     * Set to true when the first retry timer is scheduled, so later taps on the retry button do
     * not schedule a second timer.
     */
    var isRetryingConnection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the arguments here makes errortype available before onViewCreated calls
        // fillErrorMessage.
        getStateVars()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_error, container, false)
    }


    /**
     * The lookup runs on first access, which is the login button click, and its result, null
     * included, is kept from then on.
     */
    private val authService: AuthenticationService? by lazy {
        activity?.let{ getGraph(it)?.authenticationService }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because the card's views exist only after inflation.
        fillErrorMessage()
    }

    private fun fillErrorMessage() {
        val loadingStatus = view?.findViewById<ProgressBar>(R.id.loadingProgressViewError)
        loadingStatus?.visibility = View.GONE
        if (errortype == null) {
            return
        }
        // Picks the strings per type, for example "datafailure" gives the no-valid-data title with
        // the contact-support button, which showErrorCard wires to the email action; any
        // unrecognised type falls to the login title and so gets the logout listener.
        when (errortype) {
            ERRORTYPE_NO_INTERNET
            -> showErrorCard(
                R.string.mainpage_no_internet_title,
                R.string.mainpage_no_internet_body,
                R.string.mainpage_backbutton_retry
            )
            ERRORTYPE_NO_LOGIN -> showErrorCard(
                R.string.mainpage_no_login_title,
                R.string.mainpage_no_login_body,
                R.string.mainpage_backbutton_retry
            )
            ERRORTYPE_NO_COURSES_AVAILABLE -> showErrorCard(
                R.string.mainoage_no_courses_setup_for_user_title,
                R.string.mainoage_no_courses_setup_for_user_body,
                R.string.mainpage_backbutton_contact_support
            )
            ERRORTYPE_DATA_FAILURE -> showErrorCard(
                R.string.mainpage_no_valid_data_title,
                R.string.mainpage_no_valid_data_body,
                R.string.mainpage_backbutton_contact_support
            )
            else -> showErrorCard(
                R.string.mainpage_no_login_title,
                R.string.mainpage_no_login_body,
                R.string.contact_support_text_button
            )
        }
    }


    private fun getStateVars() {
        // get the argument passed to this fragment before creation
        val bundle = this.arguments
        // getString yields null when the key is absent, leaving errortype null.
        this.errortype = bundle?.getString(ARG_EXCEPTION_TYPE)
    }

    /**
     * Only hides the progress bar; the texts and buttons keep their state.
     */
    private fun hideErrorCard() {
        val loadingStatus = view?.findViewById<ProgressBar>(R.id.loadingProgressViewError)
        loadingStatus?.visibility = View.GONE
    }


    /**
     * Finishes the host first and then starts a fresh MainActivity through context, so nothing is
     * started once the fragment is detached and context is null.
     */
    internal fun reloadMainpage() {
        activity?.finish()
        val i = Intent(context, MainActivity::class.java)
        context?.startActivity(i)
    }

    /**
     * Reloads at once when a connection exists; otherwise it shows the spinner and starts a
     * polling timer, unless one is already running.
     */
    private fun retryIt() {
        val activity = activity ?: return
        if (!isDataConnectionAvailable(activity)){
            val lActivity = this.activity
            if ((lActivity != null) && !(this.isRetryingConnection)) {
                val loadingStatus = view?.findViewById<ProgressBar>(R.id.loadingProgressViewError)
                loadingStatus?.visibility = View.VISIBLE
                this.isRetryingConnection = true

                // Captured by the timer task, incremented on the timer thread and read inside the
                // UI-thread blocks.
                var tryAgainCounter = 0
            try {
                val retryTimer = Timer()
                // Delay 0 and period 5000 ms: attempt 1 runs immediately, attempt 3 at 10 seconds.
                retryTimer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        try {
                            tryAgainCounter += 1
                            runOnUiThread {
                                // ui actions
                                val errorPageContent =
                                    view?.findViewById<View>(R.id.errorPageContent)
                                // A missing content view means the fragment's view is gone, so
                                // both the task and the timer are stopped before the back stack is
                                // emptied.
                                if (errorPageContent == null) {
                                    this.cancel()
                                    retryTimer.cancel()
                                    // the fragment's view is gone, so go back to the main activity
                                    // by emptying the back stack.
                                    lActivity.supportFragmentManager.popBackStack(
                                        null,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                                    )
                                } else {
                                    view?.findViewById<TextView>(R.id.errorPageContent)?.text =
                                        "Let us try to reconnect you again. Attempted reconnects: $tryAgainCounter"
                                    // after three attempts display the button

                                    if (tryAgainCounter == 3) {
                                        view?.findViewById<Button>(R.id.contactSupportButton)?.visibility =
                                            View.VISIBLE
                                        view?.findViewById<Button>(R.id.contactSupportButton)
                                            ?.setOnClickListener { view: View? ->
                                                val supportemail = getString(R.string.support_email_address)
                                                sendEmailToUser(
                                                    supportemail,
                                                    "",
                                                    "",
                                                    lActivity
                                                )
                                            }
                                    }
                                }
                            }

                            // Checked on the timer thread after posting the UI update; the reload
                            // itself is posted to the UI thread because it touches the activity.
                            if (isDataConnectionAvailable(lActivity)) {
                                // stop retrying and reload once the connection is back
                                runOnUiThread {
                                    this.cancel()
                                    retryTimer.cancel()
                                    reloadMainpage()
                                }
                            }
                        // Logged on every tick, including ticks after a reload has been posted.
                        Log.e("Reconnecting", "reconnection attempt: $tryAgainCounter")
                        } catch (e: Exception){
                            // stop retrying on any failure
                            this.cancel()
                            // Cancelling the timer as well as the task stops further ticks after
                            // any exception in the task body.
                            retryTimer.cancel()
                        }
                    }
                }, 0, 5000)
            } catch (e: IllegalStateException){
                // the retry timer could not be scheduled, so reload right away
                reloadMainpage()
            }
            }
            } else {
            // The connection is already back, so no timer is needed.
            reloadMainpage()
        }
    }


    /**
     * Shows the error card. Used to send a simple message to the user with a link to support
     * @param titletext id of string as title of the message
     * @param message id of string as content/message
     * @param buttonText id of string as button text
     */
    private fun showErrorCard(titletext: Int, message: Int, buttonText: Int) {
        // Hides the spinner and shows the action button before the texts are set from the resource
        // ids.
        view?.findViewById<ProgressBar>(R.id.loadingProgressViewError)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.loadingBackButton)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.errorPageContent)?.text = getString(message)
        view?.findViewById<TextView>(R.id.errorPageTitle)?.text = getString(titletext)
        view?.findViewById<Button>(R.id.loadingBackButton)?.text = getString(buttonText)
        // add the buttonlisteners
        if (errortype == null) {
            // Without a type the card's texts are shown but the button gets no listener.
            return
        }
        // something went wrong with login: log out and check the account again
        if (titletext == R.string.mainpage_no_login_title) {
            // The title test comes before the button test, so the unknown-type fallback, which
            // uses the login title, also gets this listener.
            view?.findViewById<Button>(R.id.loadingBackButton)?.setOnClickListener {
                // checkAccount runs right after logout is requested; the empty callback means it
                // does not wait for logout to finish.
                authService?.logout { }
                (activity as BaseActivity).checkAccount()
            }
        } else if (buttonText == R.string.mainpage_backbutton_retry) {
            // Both the no-internet card and the no-login card use the retry label, but only the
            // no-internet card reaches this branch.
            view?.findViewById<Button>(R.id.loadingBackButton)?.setOnClickListener {
                // reload if connected, otherwise keep retrying the connection
                retryIt()
            }

        } else if (buttonText == R.string.mainpage_backbutton_contact_support) {
            // Returns without sending when the fragment has been detached.
            view?.findViewById<Button>(R.id.loadingBackButton)?.setOnClickListener {
                hideErrorCard()
                val supportemail = getString(R.string.support_email_address)
                val lActivity = activity ?: return@setOnClickListener
                sendEmailToUser(supportemail, "", "", lActivity)
            }
        }
    }


    companion object {
        val ARG_EXCEPTION = "exception"
        /**
         * The bundle key that newInstance writes and getStateVars reads.
         */
        val ARG_EXCEPTION_TYPE = "exceptiontype"
        /**
         * These values are matched by fillErrorMessage to choose the card.
         */
        val ERRORTYPE_NO_INTERNET = "nointernet"
        val ERRORTYPE_DATA_FAILURE = "datafailure"
        val ERRORTYPE_NO_LOGIN = "nologin"
        val ERRORTYPE_NO_COURSES_AVAILABLE = "nocourses"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment ErrorFragment.
         */
        fun newInstance(type: String): Fragment {
            // Returns a plain Fragment; the type is stored in the arguments so that getStateVars
            // can read it back in onCreate.
            return ErrorFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_EXCEPTION_TYPE, type)
                }
            }

        }

    }
}
