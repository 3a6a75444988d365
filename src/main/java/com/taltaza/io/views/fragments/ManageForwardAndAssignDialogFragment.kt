/*
 * Shows a non-draggable, fully expanded bottom sheet that forwards or assigns one new hire, passed
 * as a parcelled argument, either to a manager chosen through the find-manager dialog or to a new
 * manager typed into name and email fields. It shares an activity-scoped ManagerViewModel: its
 * selectedManager value drives the filled manager row and decides which request the action button
 * sends, and its doneFlag is set true after a successful request. Arguments are read in onAttach,
 * the dialog is built in onCreateDialog, and all view wiring happens in initLayout from
 * onViewCreated. The action button starts disabled until a manager is selected or the invite
 * inputs pass validation.
 */
package com.taltaza.io.views.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider

import com.taltaza.io.R
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.dpiTopx
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getGraph
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.User
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.isEmailValid
import com.taltaza.io.util.showFindManagerDialogFragment
import com.taltaza.io.util.validateInputsFields
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.views.widgets.LottieView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet for forwarding or assigning a new hire to an existing or newly invited manager.
 */
class ManageForwardAndAssignDialogFragment : BottomSheetDialogFragment(), View.OnKeyListener {

    /**
     * Assigned in onCreateDialog and read by onCreateView and onStart; those callbacks come after
     * dialog creation in the fragment lifecycle, so the lateinit is set by then.
     */
    protected lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Guards show against adding the same fragment twice; set after the add is committed and
     * cleared again in onDismiss.
     */
    private var shown: Boolean = false
    /**
     * Either "forward" or "assign" in initLayout's text choice; any other value leaves the
     * layout's default texts. It is also sent with both requests.
     */
    var eventType = "forward"
    private var newHire: NewHire? = null
    /**
     * Mirrors the ViewModel's selectedManager through the observer and is only consulted by
     * invalidateChecks; the request path reads the ViewModel value instead.
     */
    var selectedManager: User? = null

    /**
     * Scoped to the host activity, so any component using the same activity's ViewModelProvider
     * sees the same selectedManager and doneFlag. Accessing it before the fragment has an activity
     * throws.
     */
    private val viewModel: ManagerViewModel by lazy {
        activity?.run {
            ViewModelProvider(this).get(ManagerViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }


    companion object {
        const val ARG_NEW_HIRE_ID = "arg_newhire_id"
        const val ARG_EVENT_TYPE = "arg_event_type"
        const val ARG_NEW_HIRE_NAME = "arg_newhire_name"
        const val ARG_NEW_HIRE_IMAGE_URL = "arg_newhire_image_url"


        /**
         * A null newHireId is stored as -1 because Bundle.putLong needs a primitive.
         */
        fun newInstance(newHireName: String?, newHireImageUrl: String?, newHireId: Long?, event: String, newhire: NewHire) : ManageForwardAndAssignDialogFragment {
            val fragment = ManageForwardAndAssignDialogFragment()
            val args = Bundle()
            args.putString(ARG_NEW_HIRE_NAME, newHireName)
            args.putString(ARG_NEW_HIRE_IMAGE_URL, newHireImageUrl)
            args.putString(ARG_EVENT_TYPE, event)
            args.putLong(ARG_NEW_HIRE_ID, newHireId ?: -1)
            args.putParcelable("new_hire", newhire)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Arguments are read here rather than in onCreate, so eventType and newHire are set before
        // any view is built; missing keys keep the defaults.
        arguments?.getString(ARG_EVENT_TYPE)?.let { eventType = it }
        arguments?.getParcelable<NewHire>("new_hire")?.let { newHire = it }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style must be set before the dialog is created in onCreateDialog, which runs after
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppAlertDialogFill)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment builds a BottomSheetDialog, so the cast holds; keeping the
        // reference gives access to its behavior.
        bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // With dragging off, the sheet can be closed only by the close or cancel controls or by
        // the system's own dialog dismissal.
        bottomSheetDialog.behavior.isDraggable = false
        return bottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The transparent window background lets the layout's own shape show instead of the
        // theme's default frame.
        bottomSheetDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_manage_forward_assign, container, false)
        view?.let {
            // The root view takes focus so that key events reach onKey.
            it.setOnKeyListener(this)
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }
        return view
    }


    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before super so a later show call can add the fragment again.
        shown = false
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // Expanding in onStart, once the dialog is shown, opens the sheet at full height instead
        // of the peek height.
        setFullScreen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
    }

    /**
     * Overrides the normal show to skip the add when this instance is already marked shown; the
     * commit itself runs asynchronously.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (shown) return // if shown already, no need to add again.
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
        shown = true
    }

    private fun disableActionButton() {
        // Disabled state is also shown visually by halving the alpha.
        view?.findViewById<Button>(R.id.actionBtn)?.isEnabled = false
        view?.findViewById<Button>(R.id.actionBtn)?.alpha = .5f
    }

    private fun enableActionButton() {
        view?.findViewById<Button>(R.id.actionBtn)?.isEnabled = true
        view?.findViewById<Button>(R.id.actionBtn)?.alpha = 1f
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returning false never consumes a key, so back and other keys get their default handling.
        return false
    }

    private fun initLayout() {
        // Starts disabled; invalidateChecks or updateFindView enable it later.
        disableActionButton()
        view?.findViewById<ImageView>(R.id.closeButtonDialog)?.onClick {
            dismiss()
        }

        view?.findViewById<Button>(R.id.cancelBtn)?.setOnClickListener {
            dismiss()
        }

        // Opening the invite form hides its own link, and only from then on do text changes in the
        // three fields re-run invalidateChecks.
        view?.findViewById<TextView>(R.id.invitePeople)?.setOnClickListener {
            view?.findViewById<ConstraintLayout>(R.id.layoutInvitePeople)?.visibleOrGone(true)
            view?.findViewById<TextView>(R.id.invitePeople)?.visibleOrGone(false)

            view?.findViewById<EditText>(R.id.firstNameEditText)?.afterTextChanged {
                invalidateChecks()
            }
            view?.findViewById<EditText>(R.id.lastNameEditText)?.afterTextChanged {
                invalidateChecks()
            }
            view?.findViewById<EditText>(R.id.emailEditText)?.afterTextChanged {
                invalidateChecks()
            }
        }


        // Tapping the find row closes the invite form and opens the find-manager dialog with the
        // literal "forward"; nothing happens without a new hire or activity.
        view?.findViewById<ViewGroup>(R.id.layoutFindPeople)?.setOnClickListener {
            view?.findViewById<ConstraintLayout>(R.id.layoutInvitePeople)?.visibleOrGone(false)
            view?.findViewById<TextView>(R.id.invitePeople)?.visibleOrGone(true)
            newHire?.let { newHire ->
                activity?.let { activity ->
                    showFindManagerDialogFragment(newHire, "forward", activity)
                }
            }
        }


        view?.findViewById<Button>(R.id.actionBtn)?.setOnClickListener {
            forwardInvitePerform()
        }


        // Runs before the observer is registered, so a manager selected earlier in the shared
        // ViewModel is cleared rather than shown.
        resetFindViews()

        when (eventType) {
            "forward" -> {
                setForwardTexts()
            }
            "assign" -> {
                setAssignTexts()
            }
        }


        // Null emissions, such as the one from resetFindViews, are ignored; a non-null user fills
        // the selected-manager row.
        viewModel?.let {
            observe(it.selectedManager, this@ManageForwardAndAssignDialogFragment) { user ->
                selectedManager = user
                selectedManager?.let { user ->
                    updateFindView(user)
                }

            }
        }


    }

    /**
     * Missing views or text count as empty strings. For example, with all three fields blank but a
     * manager already selected, the button is still enabled.
     */
    protected fun invalidateChecks() {
        val emailString: String = view?.findViewById<EditText>(R.id.emailEditText)?.text?.toString()
                ?: ""
        val firstNameString: String = view?.findViewById<EditText>(R.id.firstNameEditText)?.text?.toString()
                ?: ""
        val lastNameString: String = view?.findViewById<EditText>(R.id.lastNameEditText)?.text?.toString()
                ?: ""

        if (validateInputsFields(emailString, firstNameString, lastNameString) || selectedManager != null) {
            enableActionButton()
        } else {
            disableActionButton()
        }
    }


    /**
     * Returns the find section to its empty state and clears the selection both in the ViewModel
     * and locally, so forwardInvitePerform will take the new-manager path. requireView throws if
     * no view exists.
     */
    private fun resetFindViews() {
        view?.findViewById<TextView>(R.id.invitePeople)?.visibleOrGone(true)
        requireView().findViewById<View>(R.id.layoutFindPeople).visibleOrGone(true)
        requireView().findViewById<View>(R.id.layoutFindPeopleFilled).visibleOrGone(false)

        viewModel?.selectedManager?.value = null
        selectedManager = null
    }

    private fun setAssignTexts() {
        view?.findViewById<TextView>(R.id.title)?.text = resources.getString(R.string.assign_header)
        // The assign_text string is a format whose argument is the new hire's full name, or "null"
        // when no new hire was passed.
        view?.findViewById<TextView>(R.id.bodyContentText)?.text = String.format(getString(R.string.assign_text), newHire?.fullName())
        view?.findViewById<Button>(R.id.actionBtn)?.text = resources.getString(R.string.assign_title)
        // Analytics are logged only when a context is present and getGraph returns a graph.
        context?.let { context -> getGraph(context)?.analyticsService?.logAnalyticsEvent(context, "assign_new_hire_dialog") }

    }

    private fun setForwardTexts() {
        // Unlike assign, the forward header also embeds the new hire's name.
        view?.findViewById<TextView>(R.id.title)?.text = String.format(getString(R.string.forward_header), newHire?.fullName())
        view?.findViewById<TextView>(R.id.bodyContentText)?.text = String.format(getString(R.string.forward_text), newHire?.fullName())
        view?.findViewById<Button>(R.id.actionBtn)?.text = resources.getString(R.string.forward_title)
        context?.let { context -> getGraph(context)?.analyticsService?.logAnalyticsEvent(context, "forward_new_hire_dialog") }
    }


    private fun setFullScreen() {
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }


    /**
     * Called for each non-null manager from the observer; it enables the button directly without
     * running invalidateChecks.
     */
    private fun updateFindView(it: User) {
        enableActionButton()

        requireView().findViewById<View>(R.id.layoutFindPeople).visibleOrGone(false)
        requireView().findViewById<View>(R.id.layoutFindPeopleFilled).visibleOrGone(true)

        // The photo is loaded at 48.dpiTopx on both sides, circle-cropped, with the gray account
        // icon shown while loading and on failure.
        view?.findViewById<ImageView>(R.id.forwardProfileFilled)?.let { imageView ->
            Glide.with(this)
                    .load(GlideUrlWithQueryParameter(it.imageUrl))
                    .apply(RequestOptions()
                            .override(48.dpiTopx, 48.dpiTopx)
                            .circleCrop()
                            .placeholder(R.drawable.ic_account_gray)
                            .error(R.drawable.ic_account_gray)
                    )
                    .into(imageView)
        }
        view?.findViewById<TextView>(R.id.forwardNameFilled)?.text = it.fullName()
        view?.findViewById<TextView>(R.id.invitePeople)?.visibleOrGone(false)

        // The clear icon undoes the selection through resetFindViews, which also hides this filled
        // row again.
        view?.findViewById<ImageView>(R.id.clearSelectedManger)?.setOnClickListener {
            resetFindViews()
        }

    }


    /**
     * The ViewModel value, not the local field, decides the path: a selected manager is forwarded
     * to directly, otherwise the invite form is submitted.
     */
    fun forwardInvitePerform() {
        viewModel?.selectedManager?.value?.let { selectedManger ->
            forwardForSelectedManger(selectedManger)
        } ?: run {
            forwardForNewManager()
        }
    }


    private fun forwardForNewManager() {
        val newHireId = newHire?.id
        val email = view?.findViewById<EditText>(R.id.emailEditText)?.text?.toString() ?: ""
        val firstName = view?.findViewById<EditText>(R.id.firstNameEditText)?.text?.toString() ?: ""
        val lastName = view?.findViewById<EditText>(R.id.lastNameEditText)?.text?.toString() ?: ""

        // Empty fields get a "required" error. A malformed but non-empty email gets only the
        // toast. The email-invalid toast is shown only when the email itself fails validation.
        if (email.isEmpty() || !email.isEmailValid() || firstName.isEmpty() || lastName.isEmpty()) {
            // Each empty field gets its own required error, so several can be flagged at once.
            if (email.isEmpty()) {
                view?.findViewById<EditText>(R.id.emailEditText)?.error = getString(R.string.required)
            }
            if (firstName.isEmpty()) {
                view?.findViewById<EditText>(R.id.firstNameEditText)?.error = getString(R.string.required)
            }
            if (lastName.isEmpty()) {
                view?.findViewById<EditText>(R.id.lastNameEditText)?.error = getString(R.string.required)
            }
            if (!email.isEmailValid()) {
                Toast.makeText(context, getString(R.string.email_is_invalid), Toast.LENGTH_SHORT)
                        .show()
            }
        } else {
            // The loader is shown before the request and hidden again in the callback after
            // success or failure.
            view?.findViewById<LottieView>(R.id.loaderProgressForwardDialog)?.visibility = View.VISIBLE

            newHireId?.let { newHireId ->
                viewModel?.let {
                    it.forwardToNewManager(newHireId, email, firstName, lastName, eventType) { response ->
                        if (!isAdded) { if (response.data != null) viewModel?.doneFlag?.value = true; return@forwardToNewManager }
                        response.data?.let {
                            val msg = if (eventType == "forward") getString(R.string.successfully_forwarded) else getString(R.string.successfully_assigned)
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            viewModel?.doneFlag?.value = true
                            // On success the host activity is finished as well as the dialog being
                            // dismissed.
                            activity?.finish()
                            this.dismiss()
                        } ?: run {
                            // A failure without a data payload shows the server's error message,
                            // or a generic one when none is given; the dialog stays open for
                            // another try.
                            val msg = response.error?.message ?: getString(R.string.error_occurred)
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                        // Safe-call access is needed because after a success dismiss the view may
                        // already be gone.
                        view?.findViewById<LottieView>(R.id.loaderProgressForwardDialog)?.visibility = View.INVISIBLE
                    }
                }

            }
        }

    }

    /**
     * Same response handling as forwardForNewManager, but it sends only the new hire id, the
     * chosen manager's id and the event type, with no form validation.
     */
    private fun forwardForSelectedManger(selectedManager: User) {
        val newHireId = newHire?.id
        view?.findViewById<LottieView>(R.id.loaderProgressForwardDialog)?.visibility = View.VISIBLE

        newHireId?.let { newHireId ->
            viewModel?.let {
                it.forwardToExistingManager(newHireId, selectedManager.id, eventType) { response ->
                    if (!isAdded) { if (response.data != null) viewModel?.doneFlag?.value = true; return@forwardToExistingManager }
                    response.data?.let {
                        val msg = if (eventType == "forward") getString(R.string.successfully_forwarded) else getString(R.string.successfully_assigned)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        viewModel?.doneFlag?.value = true
                        activity?.finish()
                        this.dismiss()
                    } ?: run {
                        val msg = response.error?.message ?: getString(R.string.error_occurred)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                    view?.findViewById<LottieView>(R.id.loaderProgressForwardDialog)?.visibility = View.INVISIBLE
                }
            }

        }
    }


}
