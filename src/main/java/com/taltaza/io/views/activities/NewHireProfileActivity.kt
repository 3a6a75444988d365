/*
 * Shows a manager's view of one new hire, loaded by id from the launching intent. onCreate reads
 * the intent flags, wires the toolbar and buttons, and subscribes to the view model. Each onStart
 * asks the view model to fetch the profile, and each emitted hire is stored in newHire before
 * fillFields builds the tab pager or the plain profile panel. The option and remove dialogs, chat,
 * call and email actions all read that stored hire and do nothing while it is still null. The same
 * organization settings decide both the fragment list and the tab titles, so those two builders
 * must stay in step.
 */
package com.taltaza.io.views.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.adapter.NewHireAdapter
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.getCourseTheme
import com.taltaza.io.graph
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.Organization
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.services.MessagingService
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.getAssignedDaysTextWithoutLabel
import com.taltaza.io.util.sendEmailToUser
import com.taltaza.io.util.showManageForwardAndAssignDialogFragment
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.NewHireChecklistFragment
import com.taltaza.io.views.fragments.NewHireEssayAnswersFragment
import com.taltaza.io.views.fragments.NewHireLikertScaleFragment
import com.taltaza.io.views.fragments.NewHireProfileFragment
import com.taltaza.io.views.fragments.NewHireProgressFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.snackbar.Snackbar
import io.vrinda.kotlinpermissions.PermissionCallBack
import kotlinx.android.synthetic.main.activity_new_hire_profile.*
import org.joda.time.DateTime

class NewHireProfileActivity : BaseActivity(), PermissionCallBack, ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys. ARG_NEW_HIRE_ID and the two boolean flags are read here, and ARG_NEW_HIRE
     * carries the hire object to the activities this screen opens.
     */
    companion object {
        const val ARG_NEW_HIRE = "new_hire"
        const val ARG_OPEN_COURSES_TAB = "open_courses_tab"
        const val ARG_NEW_HIRE_ID = "new_hire_id"
        const val ARG_HIDE_TABBAR = "hide_tabbar"
    }

    /**
     * Resolved on first use through the shared factory, so onCreate's subscribe call and onStart's
     * fetch both reach the same ManagerViewModel instance.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }

    private val messagingService: MessagingService? by lazy { graph?.messagingService }
    /**
     * Null until the profile observer delivers a hire, and replaced on every later emission.
     */
    private var newHire: NewHire? = null
    private var openCoursesTab = false
    private var hideTabBar = false
    /**
     * Stays -1 when the intent has no id extra, and that value is passed unchanged to the view
     * model's fetch.
     */
    private var newHireID = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hire_profile)

        newHireID = intent.extras?.getLong(ARG_NEW_HIRE_ID, -1) ?: -1L
        openCoursesTab = intent?.extras?.getBoolean(ARG_OPEN_COURSES_TAB, false) ?: false
        hideTabBar = intent?.extras?.getBoolean(ARG_HIDE_TABBAR, false) ?: false

        title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        userPrefs.course
        // Colours the name text from the course theme before any profile data arrives.
        setCourseTheme()

        profileOption?.onClick {
            showOptionsDialog()
        }

        closeButton?.setOnClickListener {
            finish()
        }
        viewpager_new_hire?.addOnPageChangeListener(this)
        // Observers must be attached here, before onStart triggers the first fetch, so the first
        // result reaches fillFields.
        subscribe()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so the profile is reloaded and fillFields
        // rebuilds the pager each time.
        viewModel.getProfileNewHire(newHireID)
    }

    /**
     * API errors get no handling on this screen, and the loader only follows the view model's
     * loading value.
     */
    override fun onApiError(error: Exception) {}

    /**
     * Fills the header and then either the tab pager or the single profile panel, depending on
     * hideTabBar. It is safe to call repeatedly because the adapter is replaced each time.
     */
    private fun fillFields() {
        val newHire = newHire ?: return
        userName?.text = newHire.fullName()
        // The avatar loads only for a non-empty URL, and only then does the image become tappable.
        // A null or empty URL leaves the view as it is in the layout.
        newHire.imageUrl?.takeIf { it.isNotEmpty() }?.let {
            Glide.with(this)
                    .load(GlideUrlWithQueryParameter(newHire.imageUrl))
                    .apply(RequestOptions()
                            .placeholder(R.drawable.ic_account_gray)
                            .error(R.drawable.ic_account_gray)
                            .transform(CircleCrop()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(profileImage)
            profileImage?.onClick {
                val intent = Intent(this, FullScreenImageActivity::class.java)
                intent.putExtra(FullScreenImageActivity.ARG_IMAGE_URI, "${newHire.imageUrl}")
                startActivity(intent)
            }
        }
        /*
         Change fragment tabs
      */
        val fragments = getFragments()
        // The fragments and titles are built by separate methods with the same allow checks in the
        // same order, so page N always gets title N.
        val pageTitles = setTitles()
        val adapter = NewHireAdapter(supportFragmentManager, this, fragments, pageTitles)
        viewpager_new_hire.adapter = adapter
        newHireTabs.setupWithViewPager(viewpager_new_hire)
        // The tab indicator takes the course theme's contrast colour, falling back to
        // R.color.contrast. Without a course the indicator keeps its default colour.
        userPrefs.course?.theme?.getContrastColor(this, R.color.contrast)?.let { selectedColor ->
            newHireTabs?.setSelectedTabIndicatorColor(selectedColor)
        }
        adapter.notifyDataSetChanged()

        // In profile-only mode the options button and divider are hidden, so the options dialog
        // can't be opened from here.
        if (hideTabBar) {
            //show profile information instead of tabbar
            profileContainer?.visibleOrGone(true)
            profileOption?.visibleOrGone(false)
            devideView?.visibleOrGone(false)
            fillFieldsProfile()
            manageInviteTv?.setOnClickListener {
                val intent = Intent(this, NewHireManageInviteActivity::class.java)
                intent.putExtra(ARG_NEW_HIRE, newHire)
                startActivity(intent)
            }
        } else {
            if (openCoursesTab) {
                // Selects the second page, whichever fragment the allow checks placed at that
                // index.
                viewpager_new_hire.currentItem = 1
            }
            newHireTabs?.visibleOrGone(true)
            viewpager_new_hire?.visibleOrGone(true)
        }
    }



    /**
     * Fills the embedded profile panel. A group whose value is absent is hidden for job title and
     * assigned-when, and left at its layout visibility for email.
     */
    private fun fillFieldsProfile() {
        val newHire = newHire ?: return
        if (!newHire.jobTitle.isNullOrEmpty()) {
            profileLayout?.findViewById<TextView>(R.id.jobTitle)?.text = newHire.jobTitle
            profileLayout?.findViewById<ConstraintLayout>(R.id.layoutRole)?.visibleOrGone(true)
        } else {
            profileLayout?.findViewById<ConstraintLayout>(R.id.layoutRole)?.visibleOrGone(false)
        }
        newHire.email?.let {
            profileLayout?.findViewById<ConstraintLayout>(R.id.emailGroup)?.visibleOrGone(true)
            profileLayout?.findViewById<TextView>(R.id.newHireEmail)?.text = it
            profileLayout?.findViewById<ViewGroup>(R.id.emailGroup)?.setOnClickListener {
                sendEmailToNewHire()
            }
        }

        // Writes the date to the activity-level views, with the day and month zero-padded and the
        // day first. Without a first day the group stays visible but the date text is hidden.
        newHire.userFirstDay?.let {
            firstDay?.text = DateTime(it.time).toLocalDate().toString("dd/MM/yyyy")
            firstDayGroup?.visibleOrGone(true)
        } ?: run {
            firstDayGroup?.visibleOrGone(true)
            firstDay?.visibleOrGone(false)
        }
        // Same rule applied to the views looked up inside profileLayout.
        newHire.userFirstDay?.let {
            profileLayout?.findViewById<TextView>(R.id.firstDay)?.text = DateTime(it.time).toLocalDate().toString("dd/MM/yyyy")
            profileLayout?.findViewById<ConstraintLayout>(R.id.firstDayGroup)?.visibleOrGone(true)
        } ?: run {
            profileLayout?.findViewById<ConstraintLayout>(R.id.firstDayGroup)?.visibleOrGone(true)
            profileLayout?.findViewById<TextView>(R.id.firstDay)?.visibleOrGone(false)
        }
        newHire.assignedWhen?.let { assignedWhen ->
            profileLayout?.findViewById<ConstraintLayout>(R.id.assignedWhenGroup)?.visibleOrGone(true)
            // Converts the assigned-when value to display text through the shared helper, without
            // a label prefix.
            profileLayout?.findViewById<TextView>(R.id.newHireAssignedWhen)?.text = getAssignedDaysTextWithoutLabel(this, assignedWhen)
        } ?: run {
            profileLayout?.findViewById<ConstraintLayout>(R.id.assignedWhenGroup)?.visibleOrGone(false)
        }
    }

    /**
     * Opens the hire list and closes this screen, so back navigation doesn't return to a removed
     * or finished hire. A negative request code means no result is delivered back.
     */
    private fun gotoListActivity() {
        val intent = Intent(this, NewHiresListActivity::class.java)
        startActivityForResult(intent, -1)
        finish()
    }

    private fun setCourseTheme() {
        getCourseTheme(this)?.let { customTheme ->
            userName?.setTextColor(customTheme.getContrastTextColor(this, R.color.contrastOnWhite))
            customTheme.getPrimaryContrastColor(this, R.color.primary)
        }
    }

    /**
     * Builds a bottom sheet-style dialog from a custom layout. Each action's visibility depends on
     * organization, hire or user settings.
     */
    private fun showOptionsDialog(isAssigedToMe: Boolean = false) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_ptofile_options, null)
        builder.setView(dialogView)
        val mRemoveHireAction = dialogView.findViewById<Button>(R.id.removeHireButton)
        val mCancelAction = dialogView.findViewById<Button>(R.id.cancelButton)
        val mSendMessageAction = dialogView.findViewById<Button?>(R.id.sendMessageButton)
        val mMessageDivider = dialogView.findViewById<View?>(R.id.messageDivider)
        val mResendINtroduction = dialogView.findViewById<Button>(R.id.resendIntroductionButton)
        val mForwardHire = dialogView.findViewById<Button>(R.id.forwardHireButton)
        val mAssignHire = dialogView.findViewById<Button>(R.id.assignHireButton)
        val dialog: AlertDialog = builder.create()

        val organization = userPrefs.organization
        // Forward and assign appear only when the organization enables advanced toolkit
        // forwarding. Both routes go to the same helper, differing only in the mode string.
        if (organization?.isAdvancedToolkitAndForwardingEnable() == true) {
            mForwardHire?.visible(true)
            mAssignHire?.visible(true)
        } else {
            mForwardHire?.gone(true)
            mAssignHire?.gone(true)
        }

        // When showSendIntro is not true, the resend button keeps its layout default visibility
        // and gets no listener.
        if (newHire?.showSendIntro == true) {
            mResendINtroduction?.visibleOrGone(true)

            mResendINtroduction?.setOnClickListener {
                dialog.dismiss()
                val intent = Intent(this, ResendIntroductionActivity::class.java)
                intent.putExtra(ARG_NEW_HIRE, newHire)
                startActivity(intent)

            }
        }
        mForwardHire?.setOnClickListener {
            newHire?.let {
                showManageForwardAndAssignDialogFragment(it, "forward", this)
            }
        }
        mAssignHire?.setOnClickListener {
            newHire?.let {
                showManageForwardAndAssignDialogFragment(it, "assign", this)
            }
        }


        // A missing user counts as messaging disabled.
        val messagesAreEnabled = userPrefs.user?.messagesAreEnabled ?: false
        if (messagesAreEnabled) {
            mSendMessageAction?.visibleOrGone(true)
            mMessageDivider?.visibleOrGone(true)
            mSendMessageAction?.setOnClickListener { startChat() }
        } else {
            mMessageDivider?.visibleOrGone(false)
            mSendMessageAction?.visibleOrGone(false)
        }
        mCancelAction?.setOnClickListener { dialog.dismiss() }
        mRemoveHireAction?.setOnClickListener {
            newHire?.let { hire ->
                showRemoveDialog(hire)
            }
        }
        // Pins the dialog to the bottom at full width with a transparent window, so only the
        // inflated layout's own background shows. The changed attributes are written back to the
        // window.
        val window = dialog.window
        val wlp = window?.attributes
        wlp?.gravity = Gravity.BOTTOM
        wlp?.windowAnimations = R.style.DialogAnimation
        wlp?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes = wlp
        // Showing is skipped once the activity is finishing.
        if (!this.isFinishing) //show dialog
            dialog.show()
    }

    /**
     * Asks for confirmation before deleting the hire. The header gets the hire's name appended,
     * and the body formats label_remove_hire with that name.
     */
    private fun showRemoveDialog(hire: NewHire) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_alert_remove_new_hire, null)
        builder.setView(dialogView)
        val mCloseIcon = dialogView.findViewById<ImageView?>(R.id.closeButtonDialog)
        val mCancelAction = dialogView.findViewById<Button?>(R.id.cancelButton)
        val mRemoveAction = dialogView.findViewById<Button?>(R.id.removeButton)
        val mRemoveDialogHeader = dialogView.findViewById<TextView?>(R.id.removeDialogHeader)
        val mRemoveDialogContent = dialogView.findViewById<TextView?>(R.id.removeDialogContent)
        mRemoveDialogHeader?.append(" ${hire.fullName()}")
        mRemoveDialogContent?.text = String.format(getString(R.string.label_remove_hire), hire.fullName())
        val dialog: AlertDialog = builder.create()

        mCloseIcon?.setOnClickListener { dialog.dismiss() }
        mCancelAction?.setOnClickListener { dialog.dismiss() }

        // Logs the event, shows the loader and dismisses the dialog before the delete call starts.
        mRemoveAction?.setOnClickListener {
            graph.analyticsService.logAnalyticsEvent(this, "remove_new_hire")
            profileLoader?.visibleOrGone(true)
            dialog.dismiss()
            applicationContext.graph.managerService.deleteNewHire(hire.id, {
                // Only a response carrying data counts as success. It hides the loader, shows a
                // toast and moves to the hire list; otherwise this callback does nothing.
                if (it.data != null) {
                    profileLoader?.visibleOrGone(false)
                    Toast.makeText(this, getString(R.string.removed_successfully), Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    gotoListActivity()
                }
            })
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Maps page index to an analytics event. Indexes 0 and 2 log the same event, 1 logs the
     * progress event, and any higher index logs nothing.
     */
    override fun onPageSelected(position: Int) {
        val eventAction: String = when (position) {
            0 -> "press_arrow_to_expand_new_hire"
            1 -> "see_progress_tab"
            2 -> "press_arrow_to_expand_new_hire"
            else -> return
        }
        graph.analyticsService.logAnalyticsEvent(this@NewHireProfileActivity, eventAction)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was cancelled
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makePhoneCall()
        } else {
            constraint_layout_profile_fragment.snack(getString(R.string.profile_no_phone_permissions), Snackbar.LENGTH_LONG)
        }
    }

    /**
     * The call starts only when the hire has a phone number and CALL_PHONE is granted. The
     * analytics event is logged whenever a hire is loaded, even if no call starts.
     */
    private fun makePhoneCall() {
        val newHire = newHire ?: return
        if (null != newHire.phoneNumber) {
            val phoneCallIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newHire.phoneNumber))
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(phoneCallIntent)
            }
        }
        graph.analyticsService.logAnalyticsEvent(this, "called_new_hire")
    }

    /**
     * No-op without a loaded hire or email. Otherwise it opens the shared email helper with an
     * empty subject and body and logs the event.
     */
    fun sendEmailToNewHire() {
        val email = newHire?.email ?: return
        sendEmailToUser(email, "", "", this)
        graph.analyticsService.logAnalyticsEvent(this, "emailed_a_colleague")
    }

    /**
     * The permission callback goes to onRequestPermissionsResult, which places the call once
     * permission is granted.
     */
    fun callNewHire() {
        requestPermissions(Manifest.permission.CALL_PHONE, this)
    }

    /**
     * Returns silently if the graph, user or hire's messaging id is missing, or if messaging is
     * not enabled for the user.
     */
    private fun startChat() {
        val applicationContext = graph ?: return
        val user = applicationContext.userPrefs?.user ?: return
        if (user.messagesAreEnabled != true) return
        val user_id = newHire?.messagesUserId ?: return
        messagingService?.getConversationWithUser(user_id) {
            val intent = Intent(this, ConversationActivity::class.java)
            // An existing conversation is passed as is. Otherwise the chat screen is told to start
            // a new one, with a receiver built from the hire's fields, using empty strings for
            // missing names and email.
            if (it.data != null) {
                intent.putExtra("arg_conversation", it.data)
            } else {
                intent.putExtra("arg_new_conversation", true)
                val receiver = ConversationUser(user_id,
                        newHire?.firstName ?: "",
                        newHire?.lastName ?: "",
                        newHire?.imageUrl,
                        newHire?.jobTitle,
                        newHire?.department,
                        newHire?.phoneNumber,
                        newHire?.email ?: "",
                        newHire?.description,
                        newHire?.linkedinUrl,
                        newHire?.skype)
                intent.putExtra("arg_new_conversation_receiver", receiver)
            }
            startActivity(intent)
        }
    }

    /**
     * Links the view model's streams to the screen. A new hire refreshes all fields, the loading
     * flag drives the loader, and a true doneFlag leaves for the hire list.
     */
    private fun subscribe() {
        viewModel.profileNewHire?.let {
            observe(it, this) { hire ->
                this.newHire = hire
                fillFields()
            }
        }
        viewModel.loading?.let {
            observe(it, this) {
                // Null loading values are ignored, so the loader keeps its last visibility.
                if (it != null) {
                    profileLoader?.visibility = if (it) View.VISIBLE else View.GONE
                }
            }
        }

        observe(viewModel.doneFlag, this) {
            if (it != null) {
                if (it) {
                    gotoListActivity()
                }
            }
        }
    }

    /**
     * The profile page is always first. Checklist, progress, essay and Likert pages follow only
     * when allowed. Without a loaded hire the list is empty.
     */
    fun getFragments(): ArrayList<Fragment> {
        val fragmentList: ArrayList<Fragment> = arrayListOf()
        newHire?.let { newHire ->
            fragmentList.add(NewHireProfileFragment.newInstance(newHire = newHire))
            if (isCheckListAllowed)
                fragmentList.add(NewHireChecklistFragment.newInstance(newHire = newHire))
            if (isProgressAllowed)
                fragmentList.add(NewHireProgressFragment.newInstance(newHire = newHire))
            if (isEssayAllowed)
                fragmentList.add(NewHireEssayAnswersFragment.newInstance(newHire))
            if (isLikertScaleAllowed)
                fragmentList.add(NewHireLikertScaleFragment.newInstance(newHire))
        }
        return fragmentList
    }

    /**
     * Allowed unless the organization's hidden options contain the checklist. A missing
     * organization or option set makes contains return null, so the check passes.
     */
    private val isCheckListAllowed
        get() = !(userPrefs.organization?.hideManagerToolkitOptions?.contains(
                Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionChecklist) == true)

    private val isProgressAllowed
        get() = !(graph.userPrefs.organization?.hideManagerToolkitOptions?.contains(
                Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionProgress) == true)

    /**
     * Unlike the other checks, this one needs both conditions: essays must not be hidden, and
     * managerToolkitVersion must equal 1. A missing organization therefore disables it. For
     * example, with checklist hidden and version 2, the pages are profile, progress and Likert.
     */
    private val isEssayAllowed
        get() = if (graph.userPrefs.organization?.hideManagerToolkitOptions?.contains(
                        Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionEssayQuestions) == true)
            false
        else graph.userPrefs.organization?.managerToolkitVersion == 1

    private val isLikertScaleAllowed
        get() = !(graph.userPrefs.organization?.hideManagerToolkitOptions?.contains(
                Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionLikertScale) == true)

    /**
     * Follows the same hidden-options rule for the last-visit option.
     */
    private val isLastVisitActionAllowed get() = !(userPrefs.organization?.hideManagerToolkitOptions?.contains(Organization.ManagerToolkitOptionsEnum.ManagerToolkitOptionLastVisit) == true)

    /**
     * Must add titles under exactly the same conditions and order as getFragments, so each tab
     * label lines up with its page.
     */
    fun setTitles(): ArrayList<String?> {
        val listOfTitles = arrayListOf<String?>()
        listOfTitles.add(getString(R.string.profile_title))
        if (isCheckListAllowed)
            listOfTitles.add(getString(R.string.new_hire_checklist))
        if (isProgressAllowed)
            listOfTitles.add(getString(R.string.new_hire_progress))
        if (isEssayAllowed)
            listOfTitles.add(getString(R.string.essay_title))
        if (isLikertScaleAllowed)
            listOfTitles.add(getString(R.string.title_likert))
        return listOfTitles
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
    }

}
