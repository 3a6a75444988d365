/*
 * Runs a four-page account sign-up flow. Each page is an instance of this same fragment, inflated
 * from a layout and wired by an enum type taken from its arguments: invitation code, email and
 * password, profile, then a result page with login. All pages share one CreateAccountViewModel
 * scoped to the hosting activity, so values entered on one page are held in its tempUser and reach
 * the other pages through observers. Moving between pages goes through the ViewPager that the
 * fragment is inflated into. Validation runs locally first, and server checks report back through
 * view-model LiveData, with failures becoming field errors or toasts.
 */
package com.taltaza.io.views.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.GroupItemViewHolder
import com.taltaza.io.graph
import com.taltaza.io.data.networking.RequestException
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.animateTo
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.invisible
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.parseNLDate
import com.taltaza.io.extensions.getTodayInternational
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.GroupItem
import com.taltaza.io.services.AuthenticationService
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.isEmailValid
import com.taltaza.io.util.isStrongPassword
import com.taltaza.io.util.startVibration
import com.taltaza.io.viewmodel.CreateAccountViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.BaseActivity
import com.taltaza.io.views.activities.PDFViewerActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.PasswordProgressbar
import com.taltaza.io.views.fragments.CreateAccountFragment.Companion.CreateAccountFragmentType
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.material.textfield.TextInputLayout
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.CalendarDay

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import org.joda.time.DateTime

/**
 * Acts as the click listener for its own group adapter, so taps on group items come back to
 * onClicked.
 */
class CreateAccountFragment : Fragment(), GenericAdapter.ClickListener<GroupItem> {
    /**
     * Falls back to the invitation-code layout when there are no arguments or no viewId key.
     */
    val viewId: Int get() = arguments?.getInt("viewId", R.layout.fragment_create_account_invitation_code) ?: R.layout.fragment_create_account_invitation_code
    /**
     * Null when the arguments are missing or hold something other than this enum, and
     * onViewCreated then wires nothing.
     */
    private val type: CreateAccountFragmentType? get() = arguments?.getSerializable("type") as? CreateAccountFragmentType

    private lateinit var viewModel: CreateAccountViewModel

    /**
     * Created with the fragment, before any view exists; initGroupList later attaches it to the
     * RecyclerView and fills it.
     */
    private val adapter = GenericAdapter<GroupItem>({ GroupItemViewHolder(it) }, this, R.layout.viewholder_group_item)
    /**
     * Starts true, so the first tap on the first-day button hides the calendar and flips the
     * chevron down.
     */
    private var calendarIsVisible = true


    /**
     * Set only in onCreateView, and only when the parent container is a ViewPager. goNext and
     * goBack read it, and because it is lateinit, reading it while unset throws.
     */
    lateinit var viewPager: ViewPager

    /**
     * Content URI of the cropped image; its MIME type is looked up from it when the account is
     * created.
     */
    private var apkURI: Uri? = Uri.EMPTY
    /**
     * File path of the cropped image, sent as the profile image; an empty string means no image
     * was picked.
     */
    private var uriImagePath: String? = ""

    /**
     * Looked up once, on first use, from the app graph on the fragment's context, so the first
     * access must happen while the fragment is attached.
     */
    val authService: AuthenticationService by lazy {
        requireContext().graph.authenticationService
    }

    /**
     * Network-level failures give one generic no-connection toast. For a RequestException, a toast
     * is attempted for each description code and then for the response's own code, and
     * displayError drops any code it has no message for. For example, descriptions 101 and 103
     * with response code 500 give two toasts: invalid email, then existing address. Any other
     * exception type is ignored without feedback.
     */
    private fun handleError(t: Exception) {
        when (t) {
            is UnknownHostException,
            is SSLHandshakeException,
            is SSLException,
            is SocketTimeoutException -> activity?.let {
                Toast.makeText(it, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show()
            }
            is RequestException -> {
                t.response?.descriptions?.forEach { error ->
                    displayError(error.code)
                }

                displayError(t.response?.code)

            }
        }
    }

    /**
     * Maps the server error codes 100 to 104 to string resources; null or any other code returns
     * early and shows nothing.
     */
    private fun displayError(code: Int?) {
        val message: Int =
            when (code) {
                100 -> R.string.incorrect_password
                101 -> R.string.error_invalid_email
                102 -> R.string.password_to_similar
                103 -> R.string.email_adress_already_exists
                104 -> R.string.invitation_code_not_valid
                else -> return
            }

        // Skipped when the fragment is detached, since there is then no activity to show the toast
        // in.
        activity?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Logs in with the email and password held in the shared view model, so it depends on the
     * earlier pages having stored them.
     */
    private fun doLogin() {

        val email = viewModel.email()
        val password = viewModel.password

        view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountProfile)?.visible()

        // Called before the login request is sent, so whatever deleteAll clears is gone even if
        // the login then fails.
        viewModel.deleteAll()

        authService.login(email, password) {


            // Runs in the login callback whatever the outcome, so the loader is hidden on success
            // and on failure alike.
            view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountProfile)?.gone()

            if (it.error == null) {
                // Logs a login event keyed by the email address.
                requireContext().graph.analyticsService.logAnalyticsEvent(
                    requireContext(),
                    "login",
                    id = email,
                    full_text = "User with email address: ${email} logged in succesfully"
                )
                startActivity(Intent(activity, StartActivity()::class.java))
            } else {
                // Only reached when error is non-null, as the branch above checks.
                handleError(it.error!!)
            }
        }
    }

    /**
     * attachToRoot is false, so the fragment machinery, not this call, adds the view to the
     * container.
     */
    private fun inflateFragmentView(
        inflater: LayoutInflater,
        viewId: Int,
        container: ViewGroup?
    ) = inflater.inflate(viewId, container, false)

    private fun goNext() {
        // Advances one page in the shared ViewPager; called after each server check succeeds.
        viewPager.currentItem = viewPager.currentItem + 1
    }

    private fun goBack() {
        // Called from the back buttons and from the keyboard send action.
        viewPager.currentItem = viewPager.currentItem - 1
    }

    /**
     * Wires the invitation-code page. It prefills the code from tempUser, checks it on the button
     * or the keyboard's next action, clears the error while typing, and closes the activity on
     * back.
     */
    private fun initFirstFragment() {

        // Fills the code field only when the stored code is non-empty, so an empty stored value
        // never wipes what the user typed.
        viewModel.tempUser.observe(viewLifecycleOwner) { it ->
            if (it != null) {
                it.invitationCode?.let {
                    if (it.isNotEmpty()) {
                        view?.findViewById<AutoCompleteTextView>(R.id.invitationCode)?.setText(it)
                    }
                }
            }
        }

        view?.findViewById<Button>(R.id.buttonCreateAccountCheckInvitationCode)
            ?.setOnClickListener {
                handleInvitationCode()
            }

        view?.findViewById<AutoCompleteTextView>(R.id.invitationCode)
            ?.setOnEditorActionListener(getEditorActionListener())

        // Any edit clears the previous error, so it does not linger while the user corrects the
        // code.
        view?.findViewById<AutoCompleteTextView>(R.id.invitationCode)?.afterTextChanged {
            view?.findViewById<TextInputLayout>(R.id.invitationCodeLayout)?.error = null
            view?.findViewById<TextInputLayout>(R.id.invitationCodeLayout)?.isErrorEnabled = false
        }

        view?.findViewById<ImageButton>(R.id.buttonGoBack)?.setOnClickListener {
            // Back on the first page leaves the flow by finishing the whole activity rather than
            // paging back.
            requireActivity().finish()
        }

        view?.findViewById<TextView>(R.id.createAccountInvitationCodePageTitle)?.typeface =
            Typeface.DEFAULT_BOLD

    }

    /**
     * Wires the email and password page: an email lock for single invites, a password strength
     * bar, error clearing on edit, email checks on focus loss, and submission.
     */
    private fun initSecondFragment() {

        viewModel.tempUser.observe(viewLifecycleOwner) { it ->
            if (it != null) {

                // For a single invite the field is locked and shown at half opacity; otherwise it
                // is editable at full opacity.
                if (it.isSingleInvite) {
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.isEnabled = false
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.alpha = 0.5f
                } else {
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.isEnabled = true
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.alpha = 1f
                }

                // Runs on every tempUser change, so the email field always mirrors the stored
                // email.
                view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.setText(it.email)

            }
        }


        view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountPasswordGoBack)?.setOnClickListener {
            goBack()
        }

        // Casts the host to BaseActivity, so this page must live in one. It shows the strong or
        // the normal policy text depending on viewModel.strongPassword, the same flag used to
        // score passwords.
        view?.findViewById<ImageButton>(R.id.infoButtonView)?.setOnClickListener {
            (activity as BaseActivity).showInfoPage((if (viewModel.strongPassword) getString(R.string.password_policy_strong) else getString(
                R.string.password_policy_normal
            )))
        }

        view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword)
            ?.afterTextChanged {
                view?.findViewById<TextInputLayout>(R.id.invitationEPassword2Layout)?.error = null

                // The score is multiplied by 100 for the progress bar. handleEmailAndPassword
                // separately requires a score of at least 5, so a score of 4 animates the bar to
                // 400 but still blocks submission.
                view?.findViewById<PasswordProgressbar>(R.id.passwordStrengthProgress)
                    ?.animateTo(isStrongPassword(it, viewModel.strongPassword) * 100)

            }

        view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword2)?.afterTextChanged {
            view?.findViewById<TextInputLayout>(R.id.invitationEPassword2Layout)?.error = null
            view?.findViewById<TextInputLayout>(R.id.invitationEPassword2Layout)?.isErrorEnabled =
                false
        }

        view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.afterTextChanged {
            view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.error = null
            view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.isErrorEnabled = false
        }

        // Validates the email only when the field loses focus and holds text, so leaving an empty
        // field shows no error.
        view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)
            ?.setOnFocusChangeListener { _, focus ->
                if (!focus) {
                    if ((view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.text?.length
                            ?: 0) > 0
                    ) {
                        emailCheck()
                    }
                }
            }
        view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)
            ?.setOnEditorActionListener(getEditorActionListener())
        view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword2)
            ?.setOnEditorActionListener(getEditorActionListener())
        view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountPassword)
            ?.setOnClickListener { handleEmailAndPassword() }


        view?.findViewById<TextView>(R.id.createAccountEmailPasswordPageTitle)?.typeface =
            Typeface.DEFAULT_BOLD

    }

    /**
     * Starting the cropper with this fragment routes its result to this fragment's
     * onActivityResult.
     */
    private fun getMediaFile() {

        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
            .start(requireContext(), this)
    }

    /**
     * On success, the trimmed email is stored in the view model and focus moves on to the first
     * password field. On failure, only the error is set and nothing is stored.
     */
    private fun emailCheck() {

        val email =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.text.toString().trim()

        if (!isEmailValid(email)) {
            view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.error =
                getString(R.string.error_invalid_email)

        } else {
            view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.error = null

            view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword)?.requestFocus()
            viewModel.setEmail(email)
        }

    }

    /**
     * Submits the invitation code. The button stays disabled until either the code turns out empty
     * or the check result arrives.
     */
    private fun handleInvitationCode() {

        view?.findViewById<Button>(R.id.buttonCreateAccountCheckInvitationCode)?.isEnabled = false

        activity?.hideKeyboard()

        view?.findViewById<TextInputLayout>(R.id.invitationCodeLayout)?.error = null

        view?.findViewById<AutoCompleteTextView>(R.id.invitationCode)?.let {

            val text = it.text.toString()

            // An empty field is rejected locally: no request is made and the logo is left as it
            // is.
            if (text.isEmpty()) {

                view?.findViewById<TextInputLayout>(R.id.invitationCodeLayout)?.error =
                    getString(R.string.please_fill_in_invitation_code)

                view?.findViewById<Button>(R.id.buttonCreateAccountCheckInvitationCode)?.isEnabled =
                    true

            } else {

                // The static logo is swapped for the animated one while the check runs, and
                // swapped back in the observer.
                view?.findViewById<AppCompatImageView>(R.id.logoCreateAccount)?.invisible()
                view?.findViewById<LottieView>(R.id.lottieLogoCreateAccount)?.visible()

                // The observer is attached before validateInvitationCode is called, so it is in
                // place when the result is posted.
                viewModel.invitationCodeCheck
                    .observe(viewLifecycleOwner) {

                        view?.findViewById<AppCompatImageView>(R.id.logoCreateAccount)?.visible()
                        view?.findViewById<LottieView>(R.id.lottieLogoCreateAccount)?.gone()
                        view?.findViewById<Button>(R.id.buttonCreateAccountCheckInvitationCode)?.isEnabled =
                            true

                        // The result is a pair. A null first element means the code was declined,
                        // and the second element holds the exception; otherwise the flow moves to
                        // the next page.
                        if (it?.first == null) {
                            handleError(it?.second!!)

                            requireContext().graph.analyticsService.logAnalyticsEvent(
                                requireContext(),
                                "declined_invitation_code"
                            )
                        } else {
                            goNext()

                            requireContext().graph.analyticsService.logAnalyticsEvent(
                                requireContext(),
                                "validated_invitation_code"
                            )


                        }
                    }

                viewModel.validateInvitationCode(text)
            }
        }
    }

    /**
     * Validates the passwords and the email together. Only when both pass does it ask the server
     * to validate the account before moving on.
     */
    private fun handleEmailAndPassword() {

        val password1 =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword)?.text.toString()
        val password2 =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword2)?.text.toString()
        var validDetails = false
        activity?.hideKeyboard()

        view?.findViewById<TextInputLayout>(R.id.invitationEPassword2Layout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.isErrorEnabled = false


        // Only the first password is scored; the second must match it exactly.
        val strongPassword = isStrongPassword(password1, viewModel.strongPassword) >= 5

        if (!(strongPassword && password1 == password2)) { //also check if password is strong enough
            validDetails = false
            view?.findViewById<TextInputLayout>(R.id.invitationEPassword2Layout)?.error =
                getString(R.string.check_password_validity)
            view?.findViewById<AutoCompleteTextView>(R.id.invitationPassword)?.requestFocus()
        } else {
            validDetails = true
        }


        val email =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.text.toString().trim()

        // Checked after the passwords, so when both fail, both errors show but the email field
        // ends up focused.
        if (!isEmailValid(email)) {
            view?.findViewById<TextInputLayout>(R.id.invitationEmailLayout)?.error =
                getString(R.string.error_invalid_email)
            view?.findViewById<AutoCompleteTextView>(R.id.invitationEmail)?.requestFocus()
            validDetails = false
        }


        if (validDetails) {

            view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountPassword)?.isEnabled = false

            view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountEmailPassword)?.visible()
            // A null result means the details were accepted; a non-null result is an exception
            // passed to handleError.
            viewModel.accountValidationCheck.observe(viewLifecycleOwner) { t ->

                view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountEmailPassword)?.gone()

                if (t != null) {
                    handleError(t)
                } else {
                    goNext()
                }

                view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountPassword)?.isEnabled = true

            }

            // Sends the trimmed email and the untrimmed password.
            viewModel.validateAccount(email, password1)
        }
    }

    /**
     * With byUser true, it shows field errors and submits the account when everything is valid.
     * With byUser false, it only stores the valid names and date in the view model, showing no
     * errors and sending nothing.
     */
    private fun handleProfileInput(byUser: Boolean) {


        requireActivity().hideKeyboard()

        view?.findViewById<TextInputLayout>(R.id.invitationFirstNameLayout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.invitationLastNameLayout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.invitationFirstDayLayout)?.error = null

        // The date is read first: each name stored by namesCheck refills the fields from tempUser.
        val date =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)?.text.toString()
        var validDetails = namesCheck(byUser)

        // When no first day is asked for, the parsed field text is stored without the range check.
        if (viewModel.shouldAskFirstDay && !isDateValid(date.parseNLDate())) {
            if (byUser) {
                view?.findViewById<TextInputLayout>(R.id.invitationFirstDayLayout)?.error =
                    getString(R.string.not_a_correct_date)
                // Rewrites the field with the parsed date in day-month-year form, so the user sees
                // how their input was read.
                view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)
                    ?.setText(DateTime(date.parseNLDate().time).toLocalDate().toString("dd-MM-yyyy"))
                view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)
                    ?.requestFocus()
                validDetails = false
            }
        } else {
            viewModel.setFirstDay(date.parseNLDate())
        }

        if (adapter.items.isNotEmpty()) {
            adapter.items.filter { it.checked == true }.size

        }
        // Even with valid details, nothing is sent unless the user pressed the create button.
        if (validDetails && byUser) {

            view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountProfile)?.isEnabled = false
            view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountProfile)?.visible()

            // Group ids come from the view model's group list, whose checked flags onClicked
            // toggles, not from the adapter.
            val selectedGroups = viewModel.groups.filter { it.checked == true }.map { it.id }
            val image = uriImagePath ?: ""
            val contentResolver: ContentResolver = requireActivity().contentResolver
            // Falls back to image/jpeg below when the resolver reports no type.
            val mimeType: String? = contentResolver.getType(apkURI!!)

            // The first day goes out as year-month-day, unlike the day-month-year shown in the
            // field.
            viewModel.createAccount(
                profileImage = image,
                contentType = mimeType ?: "image/jpeg",
                firstName = view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstName)?.text.toString(),
                lastName = view?.findViewById<AutoCompleteTextView>(R.id.invitationLastName)?.text.toString(),
                selectedGroupsIds = selectedGroups,
                firstDay = DateTime(date.parseNLDate().time).toLocalDate().toString("yyyy-MM-dd") ?: "".getTodayInternational()
            )

        }
    }

    /**
     * Stores each non-empty name in the view model as it is checked, and returns true only when
     * both names are non-empty. The last name is checked first, so when both are empty the
     * first-name field ends up focused.
     */
    private fun namesCheck(byUser: Boolean): Boolean {

        var validDetails = false
        val firstName =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstName)?.text.toString()
        val lastName =
            view?.findViewById<AutoCompleteTextView>(R.id.invitationLastName)?.text.toString()

        if (lastName.isEmpty()) {
            if (byUser) {
                view?.findViewById<TextInputLayout>(R.id.invitationLastNameLayout)?.error =
                    getString(R.string.please_fill_in_lastname)
                view?.findViewById<AutoCompleteTextView>(R.id.invitationLastName)?.requestFocus()
            }
        } else {
            // Provisional: the first-name check below resets it to false when that name is empty.
            validDetails = true
            viewModel.setLastName(lastName)
        }

        if (firstName.isEmpty()) {
            if (byUser) {
                view?.findViewById<TextInputLayout>(R.id.invitationFirstNameLayout)?.error =
                    getString(R.string.please_fill_in_firstname)
                view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstName)?.requestFocus()
            }
            validDetails = false
        } else {
            viewModel.setFirstName(firstName)
        }

        return validDetails
    }

    /**
     * Wires the profile page: prefill from tempUser, the first-day calendar, the image picker, the
     * group list, privacy-policy consent and account creation.
     */
    @SuppressLint("SetTextI18n")
    private fun initThirdFragment() {

        viewModel.tempUser.observe(viewLifecycleOwner) { user ->
            user?.let { o ->

                view?.findViewById<AppCompatImageView>(R.id.profileImageCreateAccount)?.let {
                    Glide
                        .with(requireContext())
                        .load(o.imageUrl)
                        .apply(
                            RequestOptions
                                .circleCropTransform()
                                .placeholder(R.drawable.ic_camera_alt)
                                .error(R.drawable.ic_camera_alt)
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(it)
                }

                // Names are only written when non-empty, so an empty stored name does not clear
                // the field.
                if (o.firstName.isNotEmpty()) {
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstName)
                        ?.setText(o.firstName)
                }
                if (o.lastName.isNotEmpty()) {
                    view?.findViewById<AutoCompleteTextView>(R.id.invitationLastName)
                        ?.setText(o.lastName)
                }

                // The date text and the calendar selection are both driven from the stored first
                // day, so they stay in step after each tempUser change.
                view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)
                    ?.setText(DateTime(o.firstDay.time).toLocalDate().toString("dd-MM-yyyy"))
                view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)
                    ?.setSelectedDate(o.firstDay)
                view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)
                    ?.setCurrentDate(o.firstDay)

                // Hidden only for a non-null empty list; a null list shows the layout with an
                // empty adapter.
                if (o.selectedGroupIds?.isEmpty() == true) {
                    view?.findViewById<ConstraintLayout>(R.id.groupsLayout)?.visibility = View.GONE
                } else {
                    view?.findViewById<ConstraintLayout>(R.id.groupsLayout)?.visibility =
                        View.VISIBLE
                    // Replaces the adapter items that initGroupList set with the user's stored
                    // group list.
                    adapter.setItems(o.selectedGroupIds?.toMutableList() ?: ArrayList())
                    view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter?.notifyDataSetChanged()
                }

                if (o.shouldAskFirstDay) {
                    view?.findViewById<ConstraintLayout>(R.id.calendarLayout)?.visibility =
                        View.VISIBLE
                } else {
                    view?.findViewById<ConstraintLayout>(R.id.calendarLayout)?.visibility =
                        View.GONE
                }



                // Set again on each tempUser change; each call replaces the previous listener.
                view?.findViewById<TextView>(R.id.privacyPolicyContent)!!.setOnClickListener {
                    openPrivacyPolicy()
                }

                // LinkMovementMethod makes links inside the policy text clickable.
                view?.findViewById<TextView>(R.id.privacyPolicyContent)?.movementMethod =
                    LinkMovementMethod.getInstance()

            }

            // A single invite counts as consent already given. The box is ticked and hidden, and a
            // plain statement linking to the policy is shown instead, so the create button's
            // consent check passes.
            if (user != null && user.isSingleInvite) {
                view?.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy)?.isChecked = true
                view?.findViewById<ConstraintLayout>(R.id.checkBoxPrivacyPolicyLayout)
                    ?.visibleOrGone(false)

                view?.findViewById<TextView>(R.id.privacyPolicyStatement)?.visibleOrGone(true)

                view?.findViewById<TextView>(R.id.privacyPolicyStatement)?.setOnClickListener {
                    openPrivacyPolicy()
                }
            }
        }

        // A non-null result is the created account, and a null result shows a toast. Either way,
        // the create button is re-enabled at the end.
        viewModel.accountCreation.observe(viewLifecycleOwner) { t ->

            view?.findViewById<LottieView>(R.id.lottieLoaderCreateAccountProfile)?.gone()


            if (t != null) {
                requireContext().graph.analyticsService.logAnalyticsEvent(
                    requireContext(),
                    "created_account_succesfully"
                )
                // A server image URL, when present, replaces the local path stored earlier.
                t.imageUrl?.let { viewModel.setImageUrl(it) }
                goNext()
            } else {
                activity?.let {
                    Toast.makeText(
                        it,
                        "Could not save profile, please check your input and/or try it again later",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
            view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountProfile)?.isEnabled = true
        }

        // Toggles the calendar's visibility and flips the chevron; the flag is updated after the
        // views, so it then describes the new state.
        view?.findViewById<ImageView>(R.id.buttonFirstDay)?.setOnClickListener {
            if (calendarIsVisible) {
                view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)?.visibility =
                    View.GONE
                view?.findViewById<ImageView>(R.id.buttonFirstDay)
                    ?.setImageResource(R.drawable.ic_chevron_down)
            } else {
                view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)?.visibility =
                    View.VISIBLE
                view?.findViewById<ImageView>(R.id.buttonFirstDay)
                    ?.setImageResource(R.drawable.ic_chevron_up)
            }
            calendarIsVisible = !calendarIsVisible
        }
        view?.findViewById<View>(R.id.buttonUploadImageCreateAccount)
            ?.setOnClickListener { getMediaFile() }


        // Only allow dates from today onwards
        view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)?.let { materialCalendarView ->
            materialCalendarView.state()?.edit()
                ?.setMinimumDate(CalendarDay.today())
                ?.commit()
        }

        view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)
            ?.setShowOtherDates(1)

        // Writes the picked date as day-month-year, with the month taken as the widget's month
        // plus one and no zero padding, so day 5 is written as 5, not 05.
        view?.findViewById<MaterialCalendarView>(R.id.calenderCreateAccount)
            ?.setOnDateChangedListener { widget, date, selected ->
                view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)?.setText("${date.day}-${date.month + 1}-${date.year}")
            }


        view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountGoBack)?.setOnClickListener {
            goBack()
        }

        // Submission requires the privacy box to be ticked. Otherwise the device vibrates, the
        // acceptance error appears, the card shakes and the page scrolls to the bottom after a 140
        // ms delay.
        view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountProfile)
            ?.setOnClickListener {

                if (view?.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy)?.isChecked == true) {

                    view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)
                        ?.gone(animate = false)

                    handleProfileInput(true)
                } else {
                    requireContext().startVibration()
                    view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)
                        ?.visible(animate = false)
                    val animShake: Animation =
                        AnimationUtils.loadAnimation(requireContext(), R.anim.shake)
                    view?.findViewById<CardView>(R.id.cardCreateAccountProfile)
                        ?.postOnAnimationDelayed({
                            view?.findViewById<ScrollView>(R.id.scrollRootCreateAccountProfile)
                                ?.fullScroll(View.FOCUS_DOWN)
                        }, 140)
                    view?.findViewById<CardView>(R.id.cardCreateAccountProfile)
                        ?.startAnimation(animShake)
                }
            }

        // Ticking the box hides the acceptance error; unticking it leaves the error hidden until
        // the next failed submit.
        view?.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy)
            ?.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    view?.findViewById<TextView>(R.id.privacyPolicyPleaseAcceptError)
                        ?.gone(animate = false)
                }
            }

        view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstName)
            ?.setOnEditorActionListener(getEditorActionListener())

        view?.findViewById<AutoCompleteTextView>(R.id.invitationLastName)
            ?.setOnEditorActionListener(getEditorActionListener())

        view?.findViewById<AutoCompleteTextView>(R.id.invitationFirstDay)
            ?.setOnEditorActionListener(getEditorActionListener())

        initGroupList()


    }

    /**
     * Each field carries a tag in its layout, and the tag decides which check runs when the
     * keyboard's next action fires.
     */
    private fun getEditorActionListener() =
        TextView.OnEditorActionListener { view: TextView, actionId: Int, _: KeyEvent? ->
            when (actionId) {
                // Send pages back and returns false, so the event is not consumed and the default
                // handling still runs.
                EditorInfo.IME_ACTION_SEND -> {
                    goBack()
                    false
                }
                // Next runs the tagged check and returns true, so the keyboard's default focus
                // move is suppressed; a field with no matching tag still consumes the event
                // without running any check.
                EditorInfo.IME_ACTION_NEXT -> {
                    if (view.tag == "invitationCode") {
                        handleInvitationCode()
                    } else if (view.tag == "emailCheck") {
                        emailCheck()
                    } else if (view.tag == "passwordCheck") {
                        handleEmailAndPassword()
                    } else if (view.tag == "namesCheck") {
                        // Passing false stores valid names without showing errors; the return
                        // value is ignored.
                        namesCheck(false)
                    } else if (view.tag == "saveProfile") {
                        handleProfileInput(false)
                    }
                    true
                }
                else -> false
            }
        }

    /**
     * Sets up a horizontal, fixed-size list inside the scrolling page, with nested scrolling
     * turned off.
     */
    private fun initGroupList() {
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.isNestedScrollingEnabled = false
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter = adapter
        // Fills the adapter from viewModel.groups, the same list that handleProfileInput reads the
        // checked flags from.
        adapter.setItems(viewModel.groups)
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter?.notifyDataSetChanged()
    }


    /**
     * Wires the result page: the profile image and a thank-you title from tempUser, and login on
     * the button.
     */
    private fun initFourthFragment() {

        viewModel.tempUser.observe(viewLifecycleOwner) {
            it?.let { it1 ->
                view?.findViewById<AppCompatImageView>(R.id.profileImageCreateAccountResult)?.let {
                    Glide
                        .with(requireContext())
                        .load(GlideUrlWithQueryParameter(it1.imageUrl))
                        .apply(
                            RequestOptions
                                .circleCropTransform()
                                .placeholder(R.drawable.ic_account)
                                .error(R.drawable.ic_account)
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(it)
                }

                view?.findViewById<TextView>(R.id.createAccountPageResultTitle)?.let {
                    var text = getString(R.string.create_account_thank_you)
                    // The resource string is a format template, and the first name fills its
                    // placeholder.
                    text = String.format(text, it1.firstName)

                    it.text = text
                }

            }
        }

        view?.findViewById<AppCompatButton>(R.id.buttonCreateAccountLogin)?.setOnClickListener {
            doLogin()
        }
    }


    /**
     * Scoped to the activity, so every page of the flow gets the same view model instance and
     * shares its state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel =
            ViewModelProvider(
                requireActivity(),
                ViewModelFactory.getInstance(requireContext())
            ).get(CreateAccountViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Captures the pager from the container; pages hosted elsewhere leave viewPager unset.
        if (container is ViewPager) {
            viewPager = container
        }

        return inflateFragmentView(inflater, viewId, container)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // type and viewId come from the arguments newInstance sets. When type is null, no page is
        // wired and the inflated view stays inert.
        when (type) {
            CreateAccountFragmentType.INVITATION_CODE -> initFirstFragment()
            CreateAccountFragmentType.EMAIL_PASSWORD -> initSecondFragment()
            CreateAccountFragmentType.PROFILE -> initThirdFragment()
            CreateAccountFragmentType.RESULT -> initFourthFragment()
            else -> {}
        }

    }

    /**
     * Accepts dates strictly after this moment minus one day and strictly before this moment plus
     * one year. Both ends are exclusive and measured from now, not from midnight.
     */
    private fun isDateValid(t: Date): Boolean {


        return t.after(DateTime.now().minusDays(1).toDate()) && t.before(
            DateTime.now().plusYears(1).toDate()
        )
    }

    /**
     * Passes the policy link's current LiveData value, which is null until one has been set.
     */
    private fun openPrivacyPolicy() {

        startActivity(Intent(activity, PDFViewerActivity()::class.java).apply {
            putExtra("url", viewModel.policyLink.value)
        })

    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        // Only request code 203 is handled; any other code is ignored.
        if (requestCode == 203)
        {
            val result = CropImage.getActivityResult(data)
            // A cancelled or failed crop leaves the earlier image choice in place.
            if (resultCode == Activity.RESULT_OK)
            {
                apkURI = result?.uriContent

                val filePath = context?.let {
                    result?.getUriFilePath(it)
                }

                uriImagePath = filePath
                // Stores the local path, or an empty string when none was resolved, as the image
                // URL in the view model.
                viewModel.setImageUrl(uriImagePath ?: "")

                requireContext().graph.analyticsService.logAnalyticsEvent(
                    requireContext(),
                    "create_account_image_uploaded"
                )
            }

        }
    }

    /**
     * First stores any typed names and date without showing errors. It then flips the tapped
     * group's checked flag, treating null as unchecked, and redraws the list.
     */
    override fun onClicked(item: GroupItem) {

        handleProfileInput(false)
        viewModel.selectGroup(item, !(item.checked ?: false))
        view?.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter?.notifyDataSetChanged()
    }

    companion object {

        /**
         * The page settings go into the fragment arguments, so a page the system recreates keeps them.
         */
        fun newInstance(viewId: Int, type: CreateAccountFragmentType): CreateAccountFragment {
            val cActivity = CreateAccountFragment()
            cActivity.arguments = bundleOf("viewId" to viewId, "type" to type)
            return cActivity
        }

        /**
         * Chooses which init method onViewCreated runs for a page.
         */
        enum class CreateAccountFragmentType {
            INVITATION_CODE, EMAIL_PASSWORD, PROFILE, RESULT
        }
    }


}
