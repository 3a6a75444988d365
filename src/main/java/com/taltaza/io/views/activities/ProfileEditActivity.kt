/*
 * Lets the user edit their profile, starting from a User restored from saved state or taken from
 * the launch extras. The form is filled from that User, and the text fields are copied back into a
 * new User only when saving. An explicit save validates the fields and sends the profile to
 * UserService. If a cropped picture was chosen, the upload follows, and then the activity returns
 * RESULT_OK with the updated user. Back and Cancel close at once when nothing changed, or else
 * open a dialog whose buttons come back through onClick. Network callbacks are ignored while the
 * activity is not resumed (isActive).
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.fixScrolling
import com.taltaza.io.extensions.openMediaCropper
import com.taltaza.io.extensions.snack
import com.taltaza.io.models.Course
import com.taltaza.io.models.User
import com.taltaza.io.permissions.PermissionListener
import com.taltaza.io.services.UserService
import com.taltaza.io.util.formattedStringFromHtml
import com.taltaza.io.util.isEmailValid
import com.taltaza.io.util.runDelayed
import com.taltaza.io.views.widgets.ContrastButtonView
import com.taltaza.io.views.widgets.ContrastImageButtonView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime

class ProfileEditActivity : BaseActivity(), DialogInterface.OnClickListener, PermissionListener {

    /**
     * Resolved lazily from the graph on first use. saveFields reaches the same service through
     * getGraph(this) directly.
     */
    private val userService: UserService by lazy { getGraph(this).userService }
    /**
     * Content Uri of the last cropped image. It is only used to look up the upload's MIME type,
     * and only once imageIsChanged is true.
     */
    var apkURI = Uri.EMPTY
    /**
     * File path of the cropped image, sent as imageUri to saveProfilePicture. Null falls back to
     * an empty string there.
     */
    var uriImagePath: String? = ""

    /**
     * True only between onResume and onPause. Save and upload callbacks return early when it is
     * false, so a response that arrives while paused sets no result and does not close the
     * activity.
     */
    var isActive = false

    /**
     * Set only by a successful crop in onActivityResult, and restored with the other image state.
     * It decides whether the picture upload runs after the profile is saved.
     */
    var imageIsChanged = false
    var person: User? = null

    /**
     * Starts at the current time and is changed only by the date picker. Both the picker's initial
     * date and its ±90 day bounds are taken from it.
     */
    var calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        setTitle(getString(R.string.edit_profile_page_title))

        // A saved Bundle wins over the launch extras. Launch extras normally lack the image keys,
        // so imageIsChanged reads false there.
        getStateVars(savedInstanceState ?: intent.extras)

        // init reads person (showFirstDay, allowEditEmail), so getStateVars must run first.
        init()

        fillFields()
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        getGraph(this).analyticsService.logScreen(this, "edit_user_profile")
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    /**
     * super is never called. saveFields(false) either closes or asks, and it does nothing at all
     * when person is null or the fields fail validation.
     */
    override fun onBackPressed() {
        saveFields(false)
    }

    /**
     * Person and the image state (imageIsChanged, apkURI, uriImagePath) are kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(InformationItemActivity.ARG_USER, person)
        outState.putBoolean("image_is_changed", imageIsChanged)
        outState.putParcelable("image_uri", apkURI)
        outState.putString("image_path", uriImagePath)
    }

    private fun close() {
        // Set before finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
        finish()
    }

    private fun init() {
        findViewById<TextInputLayout>(R.id.email_layout)?.setOnClickListener {
            // The toast shows only when the flag is explicitly false. A null person or a null flag
            // shows nothing.
            if (person?.allowEditEmail == false) {
                val text = getString(R.string.cant_alter_email)
                val duration = Toast.LENGTH_LONG

                val toast = Toast.makeText(this, text, duration)
                toast.show()
            }
        }
        findViewById<ContrastButtonView>(R.id.buttonProfileSave)?.setOnClickListener {
            saveFields(true)
        }
        findViewById<ContrastButtonView>(R.id.buttonProfileCancel)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageView>(R.id.profileImageEdit)?.setOnClickListener {
            getMediaFile()
        }

        findViewById<ContrastImageButtonView>(R.id.buttonEditImage)?.setOnClickListener {
            getMediaFile()
        }

        // The listener is attached once here, so it depends on showFirstDay as read at creation.
        if (person?.showFirstDay == true) {
            findViewById<EditText>(R.id.firstDayText)?.setOnClickListener {
                val datePicker = DatePickerDialog(this, dialogListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH))

                // allow picking up to 90 days before or after the current value
                datePicker.datePicker.minDate = calendar.timeInMillis - 90 * 86400 * 1000L
                // 90 * 86400 is computed as an Int (7,776,000) and then widened by 1000L, giving
                // 7,776,000,000 ms (90 days) with no Int overflow.
                datePicker.datePicker.maxDate = calendar.timeInMillis + 90 * 86400 * 1000L
                datePicker.show()
            }
        }

        val course = userPrefs.getCourse()
        // Only an explicit false disables the field. A null course leaves it enabled.
        if (course?.editFirstDay == false) {
            findViewById<EditText>(R.id.firstDayText)?.isEnabled = false
        }

        if (person?.allowEditEmail == true) {
            makeEmailEditable()
        } else {
            makeEmailNotEditable()
        }
    }

    private fun makeEmailNotEditable() {
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.alpha = 0.5f
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isEnabled = false
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isFocusable = false
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isFocusableInTouchMode = false
    }

    private fun makeEmailEditable() {
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.alpha = 1f
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isEnabled = true
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isFocusable = true
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.isFocusableInTouchMode = true
    }

    /**
     * DatePicker months and Calendar.MONTH are both zero-based, so the values are copied as given.
     * The new date replaces person with a copy; if person is null, it stays null.
     */
    private var dialogListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        val updatedDate = calendar.time
        updateLabel()
        person = person?.copy(firstDay = updatedDate)
    }

    private fun updateLabel() {
        // The two-digit year differs from fillFields' dd-MM-yyyy. After a pick, 05-03-2024 shows
        // as 05-03-24, which the firstday check in saveFields then counts as changed.
        val sdf = SimpleDateFormat("dd-MM-yy", Locale.ENGLISH)
        findViewById<EditText>(R.id.firstDayText)?.setText(sdf.format(calendar.time))
    }

    private fun fillFields() {
        // Without a person, every field keeps its layout default.
        val userProfile = person ?: return

        // With no URL, the layout's own image stays in place and Glide is not called.
        userProfile.imageUrl.takeUnless { it.isNullOrEmpty() }?.let {
            Glide.with(this)
                    .load(userProfile.imageUrl)
                    .apply(
                            RequestOptions()
                                    .transform(CircleCrop())
                                    .placeholder(R.drawable.ic_person_grey)
                                    .error(R.drawable.ic_person_grey)
                    )
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<AppCompatImageView>(R.id.profileImageEdit))
        }

        findViewById<AutoCompleteTextView>(R.id.firstNameEdit)?.setText(userProfile.firstName)
        findViewById<AutoCompleteTextView>(R.id.lastNameEdit)?.setText(userProfile.lastName)

        if (userProfile.showDescription == true) {
            // Stored descriptions contain literal backslash-n pairs, which are turned into real
            // line breaks for editing.
            findViewById<AutoCompleteTextView>(R.id.bioEdit)?.setText(userProfile.description?.replace("\\n", "\n"))
            findViewById<TextInputLayout>(R.id.bio_layout)?.visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.bioEdit)?.fixScrolling()
        } else {
            findViewById<TextInputLayout>(R.id.bio_layout)?.visibility = View.GONE
        }
        findViewById<AutoCompleteTextView>(R.id.linkedinEdit)?.setText(userProfile.linkedinUrl)
        findViewById<AutoCompleteTextView>(R.id.departmentEdit)?.setText(userProfile.department)
        findViewById<AutoCompleteTextView>(R.id.jobTitleEdit)?.setText(userProfile.jobTitle)
        findViewById<AutoCompleteTextView>(R.id.skypeEdit)?.setText(userProfile.skype)
        findViewById<AutoCompleteTextView>(R.id.phoneNumberEdit)?.setText(userProfile.phoneNumber)
        findViewById<AutoCompleteTextView>(R.id.emailEdit)?.setText(userProfile.email)

        if (userProfile.showFirstDay == true) {
            // Joda's DateTime treats a null instant as now, so a missing firstDay is shown as
            // today's date.
            findViewById<EditText>(R.id.firstDayText)?.setText(
                    DateTime(userProfile.firstDay?.time).toLocalDate().toString("dd-MM-yyyy"))
            findViewById<TextInputLayout>(R.id.firstDay_Layout)?.visibility = View.VISIBLE
        } else {
            findViewById<TextInputLayout>(R.id.firstDay_Layout)?.visibility = View.GONE
        }
    }

    private fun getMediaFile() {
        // The crop result is handled in onActivityResult under CropImage's request code. The
        // analytics event is logged when the cropper opens, even if the crop is later cancelled.
        openMediaCropper()

        getGraph(this).analyticsService.logAnalyticsEvent(this, "edited_profile_picture")
    }

    /**
     * True from the Save button and the dialog's positive button. False from Back and Cancel,
     * where only change detection and the dialog apply.
     */
    private fun saveFields(excplicitSave: Boolean) {
        val userProfile = person ?: return
        val course: Course? = this.course

        // Each checkChanged call returns the field's text and logs its event when that text
        // differs from the model. A null model against an empty field counts as a change, so for
        // example a null phoneNumber becomes "" in the copy.
        val email = checkChanged(userProfile.email, findViewById<AutoCompleteTextView>(R.id.emailEdit)?.text.toString(), "edited_email")
        val firstName = checkChanged(userProfile.firstName, findViewById<AutoCompleteTextView>(R.id.firstNameEdit).text.toString(), "edited_first_name")
        val lastName = checkChanged(userProfile.lastName, findViewById<AutoCompleteTextView>(R.id.lastNameEdit).text.toString(), "edited_last_name")
        val phoneNumber = checkChanged(userProfile.phoneNumber, findViewById<AutoCompleteTextView>(R.id.phoneNumberEdit).text.toString(), "edited_phone_number")
        val linkedInUrl = checkChanged(userProfile.linkedinUrl, findViewById<AutoCompleteTextView>(R.id.linkedinEdit).text.toString(), "edited_linkedIn")
        val skype = checkChanged(userProfile.skype, findViewById<AutoCompleteTextView>(R.id.skypeEdit).text.toString(), "edited_skype")
        // The bio is read only when it is shown. Otherwise the stored description is kept
        // unchanged.
        val description = if (userProfile.showDescription == true) cleanBioText(checkChanged(userProfile.description, findViewById<AutoCompleteTextView>(R.id.bioEdit).text.toString(), "edited_bio")) else userProfile.description
        val jobTitle = checkChanged(userProfile.jobTitle, findViewById<AutoCompleteTextView>(R.id.jobTitleEdit).text.toString(), "edited_job_title")
        val department = checkChanged(userProfile.department, findViewById<AutoCompleteTextView>(R.id.departmentEdit).text.toString(), "edited_department")
        // The returned value is discarded. The call exists only to log the firstday event.
        checkChanged(userProfile.firstDay?.let { DateTime(it.time).toLocalDate().toString("dd-MM-yyyy") }, findViewById<EditText>(R.id.firstDayText)?.text.toString(), "firstday")

        // firstDay is carried over from person, which the date picker replaces with a copy that
        // holds the new date. So a date change alone does not make editedProfile differ from
        // userProfile; the launch intent's user is compared for that below.
        val editedProfile = userProfile.copy(
            id = userProfile.id,
            email = email,
            firstName = firstName,
            lastName = lastName,
            description = description,
            jobTitle = jobTitle,
            department = department,
            phoneNumber = phoneNumber,
            twitterUrl = userProfile.twitterUrl,
            linkedinUrl = linkedInUrl,
            instagramUrl = userProfile.instagramUrl,
            skype = skype,
            imageUrl = userProfile.imageUrl,
            subCategoryId = userProfile.subCategoryId,
            allowPush = userProfile.allowPush,
            linkedInUserName = userProfile.linkedInUserName,
            faceBookUrl = userProfile.faceBookUrl,
            faceBookName = userProfile.faceBookName,
            instagramName = userProfile.instagramName,
            policyVersionAccepted = userProfile.policyVersionAccepted,
            requiredPolicy = userProfile.requiredPolicy,
            policyLink = userProfile.policyLink,
            firstDay = userProfile.firstDay
        )

        // An explicit save with invalid fields falls into the else-if, fails validation again and
        // does nothing, leaving the error marks visible.
        if (excplicitSave && validateFields()) {
            // -1 is sent as the course id when no course is set.
            getGraph(this).userService.saveUserdata(courseId = course?.id
                    ?: -1, user = editedProfile) { response ->
                val edited = response.data

                // Checked before anything touches the views, since the response may arrive after
                // onPause.
                if (!isActive) return@saveUserdata

                if (edited != null) {
                    // The server's copy replaces the local one, so closeACtivity returns what the
                    // server stored.
                    person = edited
                    if (imageIsChanged == true) {
                        findViewById<ProgressBar>(R.id.loadingProgressProfile)?.visibility = View.VISIBLE

                        // The MIME type falls back to image/jpeg when the resolver cannot tell.
                        getGraph(this).userService.saveProfilePicture(
                                courseId = course?.id ?: -1,
                                contentType = contentResolver.getType(apkURI) ?: "image/jpeg",
                                imageUri = uriImagePath ?: ""
                        ) { imageEndPointObj ->
                            if (!isActive) return@saveProfilePicture

                            Log.i("UPLOADING!!!", uriImagePath.toString())
                            // A null upload response keeps the user returned by the profile save.
                            person = imageEndPointObj.data ?: person

                            person?.let {
                                getGraph(this).userService.select(it)
                            }
                            // The progress bar stays visible for 500 ms before the activity
                            // closes.
                            runDelayed(500L) {
                                findViewById<ProgressBar>(R.id.loadingProgressProfile).visibility = View.GONE
                                closeACtivity()
                            }
                        }
                    } else {
                        closeACtivity()
                    }
                } else {
                    // On a null response the activity stays open with the user's edits, so they
                    // can retry.
                    val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayoutEditProfile)
                    val textError = getString(R.string.edit_profile_error_text)

                    coordinatorLayout.snack(textError)
                }

            }
        } else if (validateFields()) {
            // Only ask if changed
            if (editedProfile != userProfile || editedProfile.firstDay != intent.getParcelableExtra<User>(InformationItemActivity.ARG_USER)?.firstDay) {
                createDialog()
            } else {
                close()
            }
        }
    }

    private fun cleanBioText(bioText: String) : String {
        // Line breaks become <br> so formattedStringFromHtml keeps them when it parses the bio as
        // HTML.
        val text = bioText.replace("\n", "<br>")
        return formattedStringFromHtml(text).toString()
    }

    /**
     * The field text is always returned, whether it changed or not. Logging is the only side
     * effect.
     */
    fun checkChanged(modelText: String?, textToCheck: String, eventName: String): String {
        if (textToCheck != modelText) {
            getGraph(this).analyticsService.logAnalyticsEvent(this, eventName)
        }
        return textToCheck
    }

    private fun validateFields(): Boolean {
        var validated = true

        // The name checks do not return early, so both can be marked at once. Focus ends on the
        // last field that failed.
        if (findViewById<AutoCompleteTextView>(R.id.firstNameEdit)?.text.isNullOrEmpty()) {
            findViewById<AutoCompleteTextView>(R.id.firstNameEdit)?.error = getString(R.string.first_name_mandatory)
            findViewById<AutoCompleteTextView>(R.id.firstNameEdit)?.requestFocus()
            validated = false
        }

        if (findViewById<AutoCompleteTextView>(R.id.lastNameEdit)?.text.isNullOrEmpty()) {
            findViewById<AutoCompleteTextView>(R.id.lastNameEdit)?.error = getString(R.string.lastname_mandatory)
            findViewById<AutoCompleteTextView>(R.id.lastNameEdit)?.requestFocus()
            validated = false
        }

        // The email checks return straight away, so an email error leaves focus on the email
        // field.
        if (findViewById<AutoCompleteTextView>(R.id.emailEdit)?.text.isNullOrEmpty()) {
            findViewById<AutoCompleteTextView>(R.id.emailEdit)?.error = getString(R.string.email_is_mandatory)
            findViewById<AutoCompleteTextView>(R.id.emailEdit)?.requestFocus()
            return false
        } else if (!isEmailValid(findViewById<AutoCompleteTextView>(R.id.emailEdit)?.text.toString())) {
            findViewById<AutoCompleteTextView>(R.id.emailEdit)?.error = getString(R.string.email_is_invalid)
            findViewById<AutoCompleteTextView>(R.id.emailEdit)?.requestFocus()
            return false
        }

        return validated
    }

    private fun closeACtivity() {
        // With no person, no result is set and the activity stays open.
        if (person == null) return
        val returnIntent = Intent()
        returnIntent.putExtra(InformationItemActivity.ARG_USER, person)
        setResult(Activity.RESULT_OK, returnIntent)
        // person is set again in UserService before close, so other screens see the edited user.
        userService.select(person!!)
        close()
    }

    private fun createDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.profile_save_data))

        // The dialog itself is passed as the listener for both buttons, so the choice arrives in
        // onClick.
        builder.setPositiveButton(
                getString(R.string.button_save_text),
                this)

        builder.setNegativeButton(
                getString(R.string.button_cancel_text),
                this)

        val dialog = builder.create()
        dialog.show()
    }

    override fun onClick(dialog: DialogInterface?, buttonValue: Int) {
        // yes
        if (buttonValue == -1) {
            saveFields(true)
        } else { // no and so on
            close()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed crop leaves the previous image state untouched.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                imageIsChanged = true
                apkURI = result?.uriContent
                uriImagePath = result?.getUriFilePath(this)
                // This shows the crop at once. It is uploaded only after a successful explicit
                // save.
                Glide.with(this).load(result?.uriContent)
                        .apply(RequestOptions().transform(CircleCrop()).placeholder(R.drawable.ic_person_grey).error(R.drawable.ic_person_grey))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(findViewById<AppCompatImageView>(R.id.profileImageEdit))
            }
        }
    }

    override fun permissionGranted() {
        super.permissionGranted()
    }

    override fun permissionDenied() {
        super.permissionDenied()
    }

    /**
     * The image fields are read only when the saved flag is true. A null bundle leaves person
     * null, so fillFields and saveFields return immediately.
     */
    fun getStateVars(bundle: Bundle?) {
        person = bundle?.getParcelable(InformationItemActivity.ARG_USER)
        imageIsChanged = bundle?.getBoolean("image_is_changed") ?: false
        if (imageIsChanged) {
            apkURI = bundle?.getParcelable<Uri>("image_uri")
            uriImagePath = bundle?.getString("image_path")
        }
    }

    /**
     * API errors show the same snackbar as a failed save, and the screen stays open.
     */
    override fun onApiError(error: Exception) {
        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayoutEditProfile)
        val textError = getString(R.string.edit_profile_error_text)

        coordinatorLayout.snack(textError)
    }
}
