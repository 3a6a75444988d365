/*
 * Shows a profile screen, either for the signed-in user (isself) or for a person passed in through
 * intent extras, with contact rows, social link buttons, a bio with glossary tags and a
 * role-dependent menu. getStateVars loads the person and flags in onCreate and again after the
 * edit screen returns. onResume then runs init to wire click handlers and fillFields to bind text
 * and visibility. Actions go through services from the graph: messaging opens or starts a
 * conversation, the story service turns a glossary tap into a page, and the user service sends a
 * data deletion request and refreshes the user. Phone calls first pass through a permission
 * request, and its result drives callPerson.
 */
package com.taltaza.io.views.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.callSkype
import com.taltaza.io.extensions.openUrlIntent
import com.taltaza.io.extensions.setMenuIconsColors
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.User
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.sendEmailToUser
import com.taltaza.io.views.fragments.pages.GlossaryTagListener

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import com.google.android.material.snackbar.Snackbar
import io.vrinda.kotlinpermissions.PermissionCallBack

import kotlinx.android.synthetic.main.activity_profile.*

import org.joda.time.DateTime

/**
 * Besides the base activity, it receives permission callbacks from the permissions library and
 * glossary taps from the bio view through onClick.
 */
class ProfileActivity : BaseActivity(), PermissionCallBack, GlossaryTagListener {
    /**
     * The profile being shown. getStateVars loads it, getUpdatedUser replaces it, and
     * onSaveInstanceState stores it.
     */
    private var person: User? = null
    /**
     * These flags are null only when getStateVars found no bundle at all; a bundle without the key
     * yields false, because getBoolean defaults to false.
     */
    private var isself: Boolean? = null
    private var isAFollower: Boolean? = null
    private var isFromKnowledgeItems: Boolean? = null
    /**
     * The first item of whichever menu was inflated; it stays null when neither the self nor the
     * follower menu applies, and then no tinting is done.
     */
    private var iconItem: MenuItem? = null
    private var menu: Menu? = null
    /**
     * Resolved from the graph on first use, so no lookup happens before the activity exists as a
     * context.
     */
    private val messagingService by lazy {
        getGraph(this).messagingService
    }
    private val infoService by lazy {
        getGraph(this).infoService
    }

    /**
     * Binds every visible field; each optional value toggles both its label and its value view, so
     * empty rows collapse completely.
     */
    private fun fillFields() {
        if (person == null) return
        // For the own profile it shows userPrefs.user rather than the passed person, so saved
        // edits appear; it stops early when prefs holds no user.
        val person = if (isself == true) userPrefs.user ?: return else person
        userName?.text = "${person!!.firstName} ${person.lastName}"
        if (!person.jobTitle.isNullOrEmpty()) {
            jobTitle?.text = person.jobTitle
            jobTitleTag?.visibility = View.VISIBLE
            jobTitle?.visibility = View.VISIBLE
        } else {
            jobTitleTag?.visibility = View.GONE
            jobTitle?.visibility = View.GONE
        }
        if (!person.department.isNullOrEmpty()) {
            department?.text = person.department
            departmentTag?.visibility = View.VISIBLE
            department?.visibility = View.VISIBLE
        } else {
            departmentTag?.visibility = View.GONE
            department?.visibility = View.GONE
        }
        // A null showDescription counts as showing; hiding the bio also hides the divider below
        // it.
        if (person.description.isNullOrEmpty().not() && person.showDescription != false) {
            bio?.setGlossaryTagClickListener(this)
            bio?.setHtmlText(prepareTagsForPage(person.description ?: ""))
            bio?.visibility = View.VISIBLE
        } else {
            bio?.visibility = View.GONE
            phoneAndEmaildivider?.visibility = View.GONE
        }

        // The bio's link colour comes from the course theme's contrast colour against white, and
        // only when a theme exists.
        getCourseTheme(this)?.let {
            bio?.setLinkTextColor(it.getContrastTextColor(this, R.color.contrastOnWhite))
        }

        // Placeholder and error share the gray account icon, so a missing or failed image URL
        // still shows a round generic avatar.
        Glide.with(this)
            .load(person.imageUrl)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_account_gray)
                    .error(R.drawable.ic_account_gray)
                    .transform(CircleCrop())
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(profileImage)

        if (person.linkedinUrl.isNullOrEmpty().not()) {
            buttonLinkedin?.visibility = View.VISIBLE
        } else {
            buttonLinkedin?.visibility = View.GONE
        }

        if (person.instagramUrl.isNullOrEmpty().not()) {
            buttonInstagram?.visibility = View.VISIBLE
        } else {
            buttonInstagram?.visibility = View.GONE
        }

        if (person.faceBookUrl.isNullOrEmpty().not()) {
            buttonFacebook?.visibility = View.VISIBLE
        } else {
            buttonFacebook?.visibility = View.GONE
        }

        if (person.twitterUrl.isNullOrEmpty().not()) {
            buttonTwitter?.visibility = View.VISIBLE
        } else {
            buttonTwitter?.visibility = View.GONE
        }

        // Skype, phone and email use isNullOrBlank, so whitespace-only values stay hidden; the
        // social URLs above are only checked for null or empty.
        if (person.skype.isNullOrBlank().not()) {
            buttonSkype?.visibility = View.VISIBLE
        } else {
            buttonSkype?.visibility = View.GONE
        }

        if (person.phoneNumber.isNullOrBlank().not()) {
            layoutTelephone?.visibility = View.VISIBLE
            telephone?.text = person.phoneNumber
        } else {
            layoutTelephone?.visibility = View.GONE
        }

        if (person.email.isNullOrBlank().not()) {
            layoutEmail?.visibility = View.VISIBLE
            email?.text = person.email
        } else {
            layoutEmail?.visibility = View.GONE
        }

        // The divider is also hidden when there is no bio, so either condition alone removes it.
        if (person.email.isNullOrBlank() && person.phoneNumber.isNullOrBlank()) {
            phoneAndEmaildivider?.visibility = View.GONE
        }

        // Show first day
        if (person.firstDay != null && person.showFirstDay == true) {
            // The timestamp is turned into a Joda local date and formatted as two-digit day,
            // two-digit month and four-digit year. This branch only shows the row; hiding depends
            // on the course check below or on the row's prior state.
            val firstDayDate = person.firstDay!!
            firstDay?.text = DateTime(firstDayDate.time).toLocalDate().toString("dd-MM-yyyy")
            firstDayLayout?.visibility = View.VISIBLE
        }
        // Runs after the person check, so a course that turns first days off overrides the
        // person's own setting.
        if (userPrefs.course?.showFirstDay == false) {
            firstDayLayout?.visibility = View.GONE
        }
    }

    /**
     * Falls back to course id -1 when no course is selected. A response without data changes
     * nothing; otherwise the inherited user, person and the service's selected user are all
     * replaced. Views are not rebound here, so new values show on the next fillFields.
     */
    private fun getUpdatedUser() {
        val courseId = userPrefs.course?.id ?: -1L
        getGraph(this).userService.fetchUserdata(courseId) { resp ->
            val updatedUser = resp.data ?: return@fetchUserdata
            user = updatedUser
            person = user
            user?.let { getGraph(this).userService.select(it) }
        }
    }

    /**
     * Runs on every onResume, so each call replaces the listeners. The local person is a snapshot,
     * and the handlers keep using it until the next init.
     */
    private fun init() {
        if (person == null) return
        val person = person!!

        val course = userPrefs.course
        // Without a course background URL, the background view is hidden instead of getting a
        // placeholder.
        if (course?.backgroundUrl != null) {
            Glide.with(this)
                .load(GlideUrlWithQueryParameter(course.backgroundUrl))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.placeholder_image)
                        .error(R.drawable.placeholder_image)
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(backgroundProfile)
        } else {
            backgroundProfile.visibility = View.GONE
        }

        getCourseTheme(this)?.let {
            userName?.setTextColor(
                it.getContrastTextColor(
                    this@ProfileActivity,
                    R.color.contrastOnWhite
                )
            )
        }

        // The message entry appears only for other people who have a messagesUserId; a null isself
        // (no bundle) skips it as well.
        if (isself == false) {
            person.messagesUserId?.toLong()?.let { userId ->
                layoutMessage?.visibility = View.VISIBLE
                buttonMessage?.setOnClickListener {
                    messagingService.getConversationWithUser(userId) { res ->
                        val convActivity = ConversationActivity::class.java
                        val intent = Intent(this, convActivity)
                        // An existing conversation is passed as-is; otherwise the target screen
                        // gets a new-conversation flag and a receiver built from this profile,
                        // with a null email turned into an empty string.
                        res.data?.let {
                            intent.putExtra("arg_conversation", it)
                        } ?: run {
                            intent.putExtra("arg_new_conversation", true)
                            intent.putExtra(
                                "arg_new_conversation_receiver", ConversationUser(
                                    id = userId,
                                    firstName = person.firstName,
                                    lastName = person.lastName,
                                    image = person.imageUrl,
                                    jobTitle = person.jobTitle,
                                    department = person.department,
                                    phoneNumber = person.phoneNumber,
                                    email = person.email ?: "",
                                    description = person.description,
                                    linkedinUrl = person.linkedinUrl,
                                    skype = person.skype
                                )
                            )
                        }
                        startActivity(intent)
                    }
                }
            }
        }

        // Only asks for permission; the call itself happens in onRequestPermissionsResult through
        // callPerson.
        buttonPhone?.setOnClickListener {
            askPhonePermission()
        }
        buttonEmail?.setOnClickListener {
            // Composes a mail only when an address exists, then logs the analytics event.
            if (person.email != null) {
                sendEmailToUser(person.email ?: "", "", "", this)
                getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                    this@ProfileActivity,
                    "emailed_a_colleague"
                )
            }
        }
        // One listener serves all social buttons by comparing view ids; a missing button gives a
        // null id, which never matches.
        val onClickListener = View.OnClickListener { v ->
            val id = v.id
            when {
                id == buttonFacebook?.id -> {
                    openUrlIntent(
                        person.faceBookUrl,
                        constraint_layout_profile_fragment
                    )
                    getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                        this@ProfileActivity,
                        "checked_facebook_of_colleague"
                    )
                }
                id == buttonTwitter?.id -> {
                    openUrlIntent(person.twitterUrl, constraint_layout_profile_fragment)
                    getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                        this@ProfileActivity,
                        "checked_twitter_of_colleague"
                    )
                }
                id == buttonInstagram?.id -> {
                    openUrlIntent(person.instagramUrl, constraint_layout_profile_fragment)
                    getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                        this@ProfileActivity,
                        "checked_instagram_of_colleague"
                    )
                }
                id == buttonLinkedin?.id -> {
                    openUrlIntent(person.linkedinUrl, constraint_layout_profile_fragment)
                    getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                        this@ProfileActivity,
                        "checked_linkedin_of_colleague"
                    )
                }
                // Shows the handle in a toast, logs, then starts the call; a null handle does
                // nothing.
                id == buttonSkype?.id -> {
                    person.skype?.let {
                        Toast.makeText(this@ProfileActivity, "Skype: $it", Toast.LENGTH_LONG).show()
                        getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                            this@ProfileActivity,
                            "checked_skype_of_colleague"
                        )
                        callSkype(it)
                    }
                }
            }
        }

        buttonFacebook?.setOnClickListener(onClickListener)
        buttonTwitter?.setOnClickListener(onClickListener)
        buttonInstagram?.setOnClickListener(onClickListener)
        buttonLinkedin?.setOnClickListener(onClickListener)
        buttonSkype?.setOnClickListener(onClickListener)
    }

    /**
     * Replaces the {{followerName}} placeholder with the person's first name, or with nothing when
     * the first name is missing.
     */
    private fun openFollowerInfoDialog() {
        val dialogBuilder = AlertDialog.Builder(this@ProfileActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_follower_info, null)
        var text = getString(R.string.follower_info_text)
        text = text.replace("{{followerName}}", person?.firstName ?: "")
        dialogView.findViewById<TextView>(R.id.infoText).text = text
        val closeButton = dialogView.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        closeButton?.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    /**
     * Three nested async steps: course, then its stories, then the chapters of storyId. A missing
     * story is still passed as null, but a missing chapter stops the navigation, and so does a
     * null data list at any step.
     */
    private fun openPage(storyId: Long, chapterId: Long, pageId: Long) {
        getGraph(this@ProfileActivity).userPrefs.getCourse()?.let { c ->
            getGraph(this@ProfileActivity).storyService.fetchStories(c.id) { res ->
                res.data?.let { stories ->
                    val activeStory = stories.firstOrNull { it.id == storyId }
                    getGraph(this@ProfileActivity).storyService.fetchChapters(storyId) { res ->
                        res.data?.let { chapters ->
                            val chapter = chapters.firstOrNull { it.id == chapterId } ?: return@fetchChapters
                            val intent = Intent(this@ProfileActivity, PagesActivity::class.java)
                            intent.putExtra("active_chapter", chapter)
                            intent.putExtra("active_story", activeStory)
                            intent.putExtra("open_page", pageId)
                            intent.putExtra("is_visiting", true)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Works on the inherited user, not on person. Any response hides the loader. Only a response
     * with data shows the submitted dialog and refetches the user, so dataDeletionRequestedAt is
     * set for the next tap.
     */
    private fun postDataDeleteRequest() {
        ProfileLoader.visibility = View.VISIBLE
        user?.let { user ->
            getGraph(this@ProfileActivity).userService.deleteUserdataRequest(user) { resp ->
                ProfileLoader.visibility = View.GONE
                resp.data ?: return@deleteUserdataRequest
                showRequestDialog(isEnableYes = false, isForSubmit = true)
                getUpdatedUser()
            }
        }
    }

    // Replaces each "pl(<id>):<text>:pl" marker with "<glossary><text></glossary>"
    private fun prepareTagsForPage(description: String): String {
        // Only letters, digits, dots and whitespace may sit between the markers; a marker holding
        // any other character stays in the text unchanged.
        val tagRegex = "(pl\\(\\d+\\):[a-zA-Z0-9.\\s]*:pl)".toRegex()
        var text = description
        var offset = 0
        // Match ranges refer to the original description, while text grows with each replacement.
        // Example: "Hi pl(7):Team A:pl" matches range 3..17 (15 chars) and becomes "<glossary>Team
        // A</glossary>" (27 chars), so later matches are shifted by 12.
        tagRegex.findAll(description, 0).forEach { tagMatch ->
            val tag = description.slice(tagMatch.range)
            val range = IntRange(
                start = tagMatch.range.first + offset,
                endInclusive = tagMatch.range.last + offset
            )
            // Slicing the shifted range from text gives the same marker as in the original; its id
            // prefix and closing ":pl" are removed, leaving only the label.
            val newTag = "<glossary>${text.slice(range)
                .replace("(pl\\(\\d+\\):)".toRegex(), "")
                .replace(":pl", "")}</glossary>"

            offset += newTag.length - tag.length
            text = text.replaceRange(range, newTag)
        }
        return text
    }

    /**
     * Three states. isEnableYes shows the confirmation body and the yes button. Otherwise the no
     * button becomes a close button, and isForSubmit picks between "just submitted" and "already
     * submitted" text.
     */
    private fun showRequestDialog(isEnableYes: Boolean, isForSubmit: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this@ProfileActivity)
        val layoutInflater = LayoutInflater.from(this@ProfileActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_data_delete, null)
        dialogBuilder.setView(dialogView)
        val closeButton = dialogView.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val bodyText = dialogView.findViewById<TextView>(R.id.deleteDialogBody)
        val yesButton = dialogView.findViewById<AppCompatButton>(R.id.yesButton)
        val noButton = dialogView.findViewById<AppCompatButton>(R.id.noButton)
        val alertDialog = dialogBuilder.create()
        closeButton?.setOnClickListener { alertDialog.dismiss() }
        noButton?.setOnClickListener { alertDialog.dismiss() }
        if (!isEnableYes) {
            noButton.text = getString(R.string.accessibility_feedback_close)
            if (isForSubmit) {
                bodyText.text = getString(R.string.data_delete_dialog_submitted)
            } else {
                bodyText.text = getString(R.string.data_delete_dialog_already_submitted)
            }
        }
        if (isEnableYes) {
            bodyText.text = getString(R.string.data_delete_dialog_body)
            yesButton?.visibility = View.VISIBLE
            yesButton?.setOnClickListener {
                // Send the data deletion request
                getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                    this@ProfileActivity,
                    "data_delete_request"
                )
                // The request goes out before the dialog closes; the result dialog is opened later
                // from the response callback.
                postDataDeleteRequest()
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    private fun startProfileEditActivity() {
        // Sends the stored prefs user, not person, to the editor; request code 101 is matched in
        // onActivityResult.
        val intent = Intent(this, ProfileEditActivity::class.java)
        intent.putExtra(InformationItemActivity.ARG_USER, userPrefs.user)
        startActivityForResult(intent, 101)
    }

    fun askPhonePermission() {
        // The permissions library reports through this activity's callbacks; the call is decided
        // in onRequestPermissionsResult.
        requestPermissions(Manifest.permission.CALL_PHONE, this)
    }

    /**
     * Dials only with a non-null number and a granted CALL_PHONE permission, but the analytics
     * event is logged whenever a person is set.
     */
    fun callPerson() {
        person ?: return
        if (person?.phoneNumber != null) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${person!!.phoneNumber}"))
            val permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            )
            if (permissionCheck == PERMISSION_GRANTED) startActivity(intent)
        }
        getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
            this@ProfileActivity,
            "called_a_colleague"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 26 (Android O) the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        setContentView(R.layout.activity_profile)
        title = getString(R.string.profile_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // State must be loaded before the viewed report below, because it reads person and the
        // flags.
        getStateVars(savedInstanceState)
        // Reports this person as a viewed knowledge item of type "Person" for the current course,
        // ignoring the response.
        if (isFromKnowledgeItems != null) {
            userPrefs.course?.let {
                person?.let { restPerson ->
                    infoService.postKnowledgeItemViewed(it.id, restPerson.id, "Person") {}
                }
            }
        }

        // Only the own profile shows the first-day row and the deletion entry; whether a request
        // already exists picks the dialog state.
        if (isself == true) {
            firstDayLayout.visibleOrGone(true)
            layoutDataDeleteRequest?.visibleOrGone(true)
            layoutDataDeleteRequest?.setOnClickListener {
                val personRes = person
                personRes?.let {
                    when (it.dataDeletionRequestedAt) {
                        null -> showRequestDialog(isEnableYes = true, isForSubmit = false)
                        else -> showRequestDialog(isEnableYes = false, isForSubmit = false)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // isself takes precedence over isAFollower, and each menu's first item becomes the icon to
        // tint.
        when {
            isself == true -> {
                menuInflater.inflate(R.menu.menu_profile, menu)
                iconItem = menu.getItem(0)
            }
            isAFollower == true -> {
                menuInflater.inflate(R.menu.menu_follower, menu)
                iconItem = menu.getItem(0)
            }
        }
        if (iconItem != null) {
            when {
                // The icon is tinted white when there is no course; otherwise the course's menu
                // colours apply to the whole menu.
                course == null -> iconItem?.icon?.setColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_IN
                )
                else -> menu.setMenuIconsColors(course, this)
            }
        }
        return true
    }

    /**
     * Own-profile edit, follower info and up navigation are handled here; every other item goes to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result: Boolean
        val id = item.itemId
        when {
            id == R.id.menu_item_profile -> {
                startProfileEditActivity()
                getGraph(this@ProfileActivity).analyticsService.logAnalyticsEvent(
                    this@ProfileActivity,
                    "opened_edit_profile"
                )
                result = true
            }
            id == R.id.menu_follower -> {
                openFollowerInfoDialog()
                result = true
            }
            id == android.R.id.home -> {
                onBackPressed()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked; an empty array
        // counts as denied.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) {
            callPerson()
        } else {
            constraint_layout_profile_fragment.snack(
                getString(R.string.profile_no_phone_permissions),
                Snackbar.LENGTH_LONG
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // init must run before fillFields on every resume, so handlers and views both follow the
        // current person.
        init()
        fillFields()
        getGraph(this@ProfileActivity).analyticsService.logScreen(this, "user_profile")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Null flags are saved as false, and isFromKnowledgeItems is not saved.
        outState.putParcelable(InformationItemActivity.ARG_USER, person)
        outState.putBoolean(ARG_ISSELF, isself ?: false)
        outState.putBoolean(ARG_IS_A_FOLLOWER, isAFollower ?: false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The edit screen's extras reload state before fillFields rebinds; the confirmation
        // snackbar is posted 600 ms later on the main looper.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            getStateVars(data?.extras)
            fillFields()
            // Show the confirmation after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                constraint_layout_profile_fragment?.snack(
                    getString(R.string.profile_saved),
                    Snackbar.LENGTH_SHORT
                )
            }, 600L)
        }
    }

    override fun onApiError(error: Exception) {
        TODO("not implemented")
    }

    override fun permissionDenied() {
        super.permissionDenied()
    }

    override fun permissionGranted() {
        super.permissionGranted()
    }

    fun getStateVars(savedInstanceState: Bundle?) {
        // Each value uses the activity's own intent extras whenever they exist, and the given
        // bundle only when they don't.
        person = (intent.extras ?: savedInstanceState)?.getParcelable(InformationItemActivity.ARG_USER)
        isself = (intent.extras ?: savedInstanceState)?.getBoolean(ARG_ISSELF)
        isAFollower = (intent.extras ?: savedInstanceState)?.getBoolean(ARG_IS_A_FOLLOWER)
        isFromKnowledgeItems =
            (intent.extras ?: savedInstanceState)?.getBoolean(InformationItemActivity.ARG_IS_KNOWLEDGE_ITEM)
    }

    /**
     * Keys shared by intent extras and saved state.
     */
    companion object {
        const val ARG_ISSELF = "isself"
        const val ARG_IS_A_FOLLOWER = "is_a_follower"
    }

    /**
     * Called with the tapped glossary text. The text is matched against replaceWith in the
     * person's description links, and the page opens only when story, chapter and page ids are all
     * present.
     */
    override fun onClick(text: String) {
        val tag = person?.directLinks?.description?.firstOrNull { it.replaceWith == text } ?: return
        tag.storyId ?: return
        tag.chapterId ?: return
        tag.pageId ?: return
        openPage(tag.storyId, tag.chapterId, tag.pageId)
    }
}
