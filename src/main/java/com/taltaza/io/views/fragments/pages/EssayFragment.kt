/*
 * Shows an essay page whose text field is filled from a locally saved draft or the page's earlier
 * answer, with an optional cropped picture. Each edit calls saveAnswerAnimation, which shows the
 * uploader layout and, after three seconds, shows the saved layout and writes the trimmed text to
 * userPrefs, unless a submit happened in the meantime. The generateAnswerImage and
 * generateAnswerText overrides write a fresh Page.PreviousAnswer into page. generateAnswerText
 * also increments submitCount, hides both status layouts and resets the stored draft. The crop
 * result handler and the removal dialog share imageUri, uriImagePath and imageHasBeenRemoved,
 * which decide the image path that generateAnswerImage reports.
 */
package com.taltaza.io.views.fragments.pages

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.isSystemKeyboardVisible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.graph
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Page
import com.taltaza.io.utils.runDelayed
import com.taltaza.io.views.widgets.ThemingTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage

import java.util.Calendar
import java.util.Date

class EssayFragment : BasicPageFragment() {

    /**
     * Set only when the user confirms the removal dialog and never cleared here, so
     * generateAnswerImage reports "null" whenever imageUri is Uri.EMPTY after a confirmed removal.
     */
    private var imageHasBeenRemoved = false

    /**
     * Cancels pending delayed saves: each scheduled save captures this value and does nothing if
     * generateAnswerText has incremented it before the 3000 ms delay ends.
     */
    private var submitCount = 0

    /**
     * Resolved once on first access and cached; if there is no context at that moment it stays
     * null, and drafts are then neither read nor saved.
     */
    val userPrefs: UserPrefsInterface? by lazy {
        context?.graph?.userPrefs
    }

    /**
     * Uri.EMPTY marks that no picture has been picked; generateAnswerImage compares against it
     * rather than against null.
     */
    private var imageUri: Uri? = Uri.EMPTY
    private var uriImagePath: String? = ""

    /**
     * Returns the height of the window area still visible, for example with the soft keyboard
     * open. The layout listener subtracts it from the root height: root 2000, frame top 80 and
     * bottom 1200 give 1120, so the keyboard height is 880.
     */
    private fun computeUsableHeight(view: View): Int {
        val r = Rect()
        view.getWindowVisibleDisplayFrame(r)
        return (r.bottom - r.top)
    }

    /**
     * Check if the answer in the text field differs from the previous answer.
     *
     * @return true if the data is different.
     */
    private fun dataHasChanged(): Boolean {
        // This compares against page.answer, not the stored draft, so a restored draft that
        // differs from the page answer counts as changed. With no page answer, previousInputText
        // is null and any text differs.
        val currentAnswerText = view?.findViewById<EditText>(R.id.essayTextView)?.text.toString()
        val previousInputText = page?.answer?.text

        return currentAnswerText != previousInputText
    }

    /**
     * Try to fetch the locally saved answer, falling back to the page's previous answer.
     *
     * @return answer
     */
    private fun fetchAnswer(): String {
        val page = page ?: return ""
        val id = page.id

        // The saved draft wins over the page's earlier answer text; the empty string is used when
        // neither exists.
        return userPrefs?.fetchEssayAnswer(id) ?: page.answer?.text ?: ""
    }

    /**
     * Hide soft keyboard on touch without consuming the event.
     *
     * @return On touch handler.
     */
    private fun hideKeyboardOnTouch(): (View, MotionEvent) -> Boolean = { _, _ ->
        requireActivity().hideKeyboard()

        false
    }

    private fun openCropActivity() {
        // Starts the cropper with default options; the result arrives in onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE. Nothing happens while detached from a context.
        CropImage.activity()
            .start(context ?: return, this)
    }

    private fun removeCurrentPicture() {
        // The dialog is shown only while attached to an activity; cancelling leaves all picture
        // state as it was.
        activity?.let {
            val dialogBuilder = AlertDialog.Builder(it)
            dialogBuilder.apply {
                setMessage(getString(R.string.essay_picture_remove_message))
                // Accepting swaps the preview and bin views back to the upload button and text.
                // uriImagePath is kept, but generateAnswerImage reads it only while imageUri is
                // not Uri.EMPTY.
                setPositiveButton(getString(R.string.button_accept_text)) { _, _ ->
                    imageUri = Uri.EMPTY
                    view?.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.GONE
                    view?.findViewById<ImageView>(R.id.photoUploadButtonEssayPage)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.photoUploadTextEssayPage)?.visibility = View.VISIBLE

                    imageHasBeenRemoved = true
                }
                setNegativeButton(getString(R.string.button_cancel_text)) { _, _ ->
                    // Do nothing.
                }
            }.create().show()
        }
    }

    /**
     * Display success saved answer.
     */
    private fun saveAnswerAnimation() {
        // Only text that differs from page.answer shows the uploader and schedules a save.
        if (dataHasChanged()) {
            view?.findViewById<View>(R.id.layoutUploader)!!.visibleOrGone(true)
            view?.findViewById<View>(R.id.layoutSaved)!!.visibleOrGone(false, false)

            // This snapshot lets the delayed block detect a submit made during the delay.
            val scheduledSubmitCount = submitCount
            runDelayed(3000L) {
                // The delayed block returns early after a submit, so a draft that
                // generateAnswerText just reset is not written back. It also returns early once
                // the view is gone.
                if (scheduledSubmitCount != submitCount || view == null) return@runDelayed

                view?.findViewById<View>(R.id.layoutUploader)!!.visibleOrGone(false)
                view?.findViewById<View>(R.id.layoutSaved)!!.visibleOrGone(true)

                saveAnswerLocally()
            }
        }
    }

    /**
     * Save answer `locally` in phone.
     */
    private fun saveAnswerLocally() {
        val page = page ?: return
        val id = page.id

        userPrefs?.saveEssayAnswer(view?.findViewById<EditText>(R.id.essayTextView)?.text?.trim().toString(), id)
    }

    override fun generateAnswerImage(): String? {
        // Stored as the text form of java.util.Date for the current moment.
        val date = Date(Calendar.getInstance().time.time).toString()

        // A removed picture is reported as the string "null".
        val currentImagePath =
            if (imageUri != Uri.EMPTY) {
                uriImagePath
            } else if (imageHasBeenRemoved) {
                "null"
            } else {
                null
            }

        page?.let {
            // This replaces page.answer as a whole; only text, imageUrl and date carry values.
            it.answer = Page.PreviousAnswer(
                text = view?.findViewById<EditText>(R.id.essayTextView)!!.text.toString(),
                imageUrl = currentImagePath,
                essentialSkill = null,
                bestCandidate = null,
                otherCandidate = null,
                challengingAudience = null,
                interestedSkill = null,
                date = date,
                boolean = null
            )
        }

        return currentImagePath
    }

    override fun generateAnswerText(): String? {
        val date = Date(Calendar.getInstance().time.time).toString()

        page?.let {
            // This builds the same record but with imageUrl null, so the text answer never carries
            // a picture path.
            it.answer = Page.PreviousAnswer(
                text = view?.findViewById<EditText>(R.id.essayTextView)!!.text.toString(),
                imageUrl = null,
                essentialSkill = null,
                bestCandidate = null,
                otherCandidate = null,
                challengingAudience = null,
                interestedSkill = null,
                date = date,
                boolean = null
            )
        }

        view?.findViewById<View>(R.id.layoutUploader)!!.visibleOrGone(false)
        view?.findViewById<View>(R.id.layoutSaved)!!.visibleOrGone(false, false)

        // Incrementing voids any save still waiting in saveAnswerAnimation before the stored draft
        // is reset below.
        submitCount++
        page?.let {
            val id = it.id
            userPrefs?.resetEssayAnswer(id)
        }

        // Returns the untrimmed text, while saveAnswerLocally stores a trimmed copy.
        return view?.findViewById<EditText>(R.id.essayTextView)!!.text.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, and a non-OK result leaves the current picture state
        // untouched.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // The content Uri drives the preview, and the file path is what
                // generateAnswerImage later reports.
                imageUri = result?.uriContent
                uriImagePath = context?.let { result?.getUriFilePath(it) }

                context?.let {
                    // Glide draws the picture with 16 px rounded corners and shows the placeholder
                    // drawable while loading and on error.
                    Glide.with(it)
                        .load(imageUri ?: "")
                        .apply(RequestOptions()
                            .transform(RoundedCorners(16))
                            .placeholder(R.drawable.placeholder_image)
                            .error(R.drawable.placeholder_image)).transition(DrawableTransitionOptions.withCrossFade())
                        .into(view?.findViewById<ImageView>(R.id.photoUploadImageView)!!)
                }

                // This switches to the preview state, the reverse of what the removal dialog does.
                view?.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.photoUploadButtonEssayPage)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.photoUploadTextEssayPage)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* no-op */
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_page_essay, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pad the layout by the keyboard height so the text field stays visible.
        view?.findViewById<RelativeLayout>(R.id.rootLayout)?.let {
            // The listener runs on every global layout pass; while the keyboard is up it also
            // scrolls by the root layout's height so the field end comes into view.
            it.viewTreeObserver.addOnGlobalLayoutListener {
                val usableHeight = computeUsableHeight(it)
                val heightDifference = it.rootView.height - (usableHeight)

                if (activity?.isSystemKeyboardVisible() == true) {
                    it.setPadding(0, 0, 0, heightDifference)

                    view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.scrollTo(0, view?.findViewById<RelativeLayout>(R.id.rootLayout)!!.height)
                } else {
                    it.setPadding(0, 0, 0, 0)
                }
            }
        }

        // Without a page, only the keyboard handling above is set up.
        val page = page ?: return

        if (page.type == Page.PageType.Essay) {
            // Plain Essay pages hide the upload area; other page types keep it.
            view?.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload)?.visibility = View.GONE
        }

        view?.findViewById<ImageView>(R.id.photoUploadButtonEssayPage)?.setOnClickListener { openCropActivity() }
        view?.findViewById<TextView>(R.id.photoUploadTextEssayPage)?.setOnClickListener { openCropActivity() }
        view?.findViewById<ImageView>(R.id.binPhotoButton)?.setOnClickListener { removeCurrentPicture() }
        view?.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.setOnClickListener { openCropActivity() }

        // These listeners hide the keyboard but return false, so scrolling and clicks still reach
        // the views.
        view?.findViewById<ScrollView>(R.id.scrollBasicPage)?.setOnTouchListener(hideKeyboardOnTouch())
        view?.findViewById<ThemingTextView>(R.id.descriptionView)?.setOnTouchListener(hideKeyboardOnTouch())
        view?.findViewById<ThemingTextView>(R.id.titleView)?.setOnTouchListener(hideKeyboardOnTouch())

        page.data?.placeholderText?.let {
            view?.findViewById<EditText>(R.id.essayTextView)!!.hint = it
        }

        view?.findViewById<EditText>(R.id.essayTextView)?.let {
            val answer = fetchAnswer()
            // The text is set before the afterTextChanged listener is attached, so restoring it
            // does not start a save.
            it.setText(answer, TextView.BufferType.EDITABLE)
        }

        view?.findViewById<EditText>(R.id.essayTextView)?.afterTextChanged {
            saveAnswerAnimation()
        }

        // A picture from an earlier answer is loaded with the same styling as a fresh crop, and
        // the bin button is shown so it can be removed.
        if (page.answer?.imageUrl != null) {
            view?.findViewById<ImageView>(R.id.photoUploadButtonEssayPage)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.photoUploadTextEssayPage)?.visibility = View.GONE

            context?.let {
                Glide.with(it)
                    .load(page.answer?.imageUrl ?: "")
                    .apply(RequestOptions()
                        .transform(RoundedCorners(16))
                        .placeholder(R.drawable.placeholder_image)
                        .error(R.drawable.placeholder_image)).transition(DrawableTransitionOptions.withCrossFade())
                    .into(view?.findViewById<ImageView>(R.id.photoUploadImageView)!!)
            }

            view?.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.VISIBLE
        }
        // The default label is replaced only when the page data supplies one.
        if (page.data?.labelText != null) {
            view?.findViewById<TextView>(R.id.essayAnswerLabel)?.text = page.data?.labelText
        }
    }

    companion object {

        private const val ARG_CHAPTER = "chapter"
        private const val ARG_PAGE = "page"
        private const val ARG_IS_LAST = "is_last"

        /**
         * Packs chapter, page and isLast into the fragment arguments under the keys above.
         */
        fun newInstance(chapter: Chapter, page: Page, isLast: Boolean): EssayFragment {
            val fragment = EssayFragment()

            val bundle = Bundle().apply {
                putParcelable(ARG_CHAPTER, chapter)
                putParcelable(ARG_PAGE, page)
                putBoolean(ARG_IS_LAST, isLast)
            }
            fragment.arguments = bundle

            return fragment
        }
    }
}
