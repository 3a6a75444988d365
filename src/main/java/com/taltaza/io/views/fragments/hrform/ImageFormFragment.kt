/*
 * Presents one HR form question whose answer is a picture. The user crops a picture, sees a
 * preview, can remove it, and the result is validated and saved through the shared view model.
 * loadQuestion fills in the texts and wires the upload, bin and continue buttons. The upload
 * button opens the CanHub crop screen, and onActivityResult stores the result and switches the
 * layout to its preview state. The bin button asks for confirmation and then restores the upload
 * state. imageUri, uriImagePath and imageHasBeenRemoved carry the user's choice from these screens
 * to validateQuestion and saveQuestion.
 */
package com.taltaza.io.views.fragments.hrform

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.visible
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextViewLight
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

class ImageFormFragment : BaseFormQuestionFragment() {

    private val layoutId = R.layout.fragment_form_image
    /**
     * Uri.EMPTY means no new picture has been cropped, and both validateQuestion and saveQuestion
     * compare against it. A crop result without content sets this to null instead, which does not
     * count as EMPTY.
     */
    private var imageUri: Uri? = Uri.EMPTY
    /**
     * Filesystem path of the cropped file, passed to savePhotoQuestion. When it is null,
     * saveQuestion sends nothing.
     */
    private var uriImagePath: String? = ""
    /**
     * Set only after the user confirms removal. From then on an earlier uploaded answer no longer
     * passes validation on its own.
     */
    private var imageHasBeenRemoved = false

    companion object {

        /**
         * The question travels in the arguments bundle, so it is restored along with the
         * fragment's arguments when the fragment is recreated.
         */
        fun newInstance(question: Question): ImageFormFragment {
            val fragment = ImageFormFragment()
            val bundle = Bundle()
            bundle.putParcelable("arg_question", question)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = layoutId

    override fun fragmentIsVisible() {
    }

    override fun loadQuestion() {
        getQuestion()?.let {
            view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text = it.question
            view?.findViewById<TextView>(R.id.questionDescription)?.text = it.description
            // The icon is hidden when there is no explanation. Its click listener is still set but
            // does nothing, because explanation is null or empty.
            if (it.explanation.isNullOrEmpty()) {
                requireView().findViewById<ImageView>(R.id.explanationIcon).visibility = View.GONE
            }
            requireView().findViewById<ImageView>(R.id.explanationIcon).setOnClickListener { _ ->
                it.explanation?.let { explanationText ->
                    showExplanationDialog(explanationText, it.imageUrl)
                }
            }

            // An answer that was already uploaded opens straight in the preview state, showing the
            // stored URL.
            it.answer?.imageUrl?.let { imageUrl ->
                loadPictureAndUpdateView(imageUrl)
            }
            if (it.mandatory) {
                view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.markedMandatory()
            }
        }

        view?.findViewById<ImageView>(R.id.photoUploadButtonForm)?.setOnClickListener {
            openCropActivity()
        }

        view?.findViewById<ImageView>(R.id.binPhotoButton)?.setOnClickListener {
            removeCurrentPicture()
        }

        view?.findViewById<PrimaryButtonView>(R.id.continueButton)?.setOnClickListener {
            viewModel.saveQuestion()
        }
    }

    // Without a url the freshly cropped image is shown
    private fun loadPictureAndUpdateView(imageUrl: String? = null) {
        // Glide loads only while the fragment is attached to a context. The visibility changes
        // below go through view?, so they are skipped when there is no view.
        if (context != null) {
            Glide.with(requireContext())
                .load(imageUrl ?: imageUri)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(16)))
                .into(requireView().findViewById<ImageView>(R.id.photoUploadImageView))
        }
        view?.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility =
            View.VISIBLE
        view?.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.VISIBLE
        // The question title becomes a confirmation header while a picture is shown. Confirmed
        // removal puts the question text back.
        view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text =
            getString(R.string.hr_form_image_confirmation_header)
        view?.findViewById<PrimaryButtonView>(R.id.continueButton)?.visibility =
            View.VISIBLE
    }

    private fun openCropActivity() {
        // Does nothing when the fragment is detached. Passing this fragment routes the crop result
        // to this fragment's onActivityResult.
        CropImage.activity().start(context ?: return, this)
    }

    private fun removeCurrentPicture() {
        // The confirmation dialog needs a hosting activity, so no dialog appears without one.
        activity?.let { activity ->
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.essay_picture_remove_message))
            builder.setPositiveButton(
                getString(R.string.button_accept_text)
            ) { _, _ ->
                imageUri = Uri.EMPTY
                view?.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility =
                    View.GONE
                view?.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility =
                    View.VISIBLE
                // Marks the removal, so validateQuestion stops accepting a previously uploaded
                // imageUrl once imageUri is back to EMPTY.
                imageHasBeenRemoved = true
                view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text =
                    getQuestion()?.question
                view?.findViewById<PrimaryButtonView>(R.id.continueButton)?.visibility =
                    View.GONE
            }
            // Cancelling only closes the dialog; the picture and all state stay unchanged.
            builder.setNegativeButton(
                getString(R.string.button_cancel_text)
            ) { _, _ ->

            }
            val deleteConfirmationDialog: AlertDialog = builder.create()
            deleteConfirmationDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled. A cancelled crop (resultCode not RESULT_OK) keeps any
        // earlier picture and state.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result: CropImageView.CropResult? = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                imageUri = result?.uriContent
                val context = context
                // Resolving the file path needs a context. Without one, or without a result, the
                // path is null, which later stops the save.
                uriImagePath = if (context == null || result == null) null else {
                    result.getUriFilePath(context)
                }
                loadPictureAndUpdateView()
            }
        }
    }

    /**
     * Returns false when no question is available.
     */
    override fun validateQuestion(): Boolean {
        getQuestion()?.let {
            // An already uploaded image that was neither replaced nor removed is accepted as is
            if (it.answer?.imageUrl?.isNotEmpty() == true && imageUri == Uri.EMPTY && !imageHasBeenRemoved) {
                showCorrect()
                return true
            }
            // Otherwise the shared helper judges the question against the current imageUri: a new
            // crop, EMPTY after removal, or null.
            return if (validateHrFormQuestion(
                    it,
                    imageUri = imageUri
                ) == HrFormValidationResult.Valid
            ) {
                showCorrect()
                true
            } else {
                showError()
                false
            }
        }
        return false
    }

    private fun showCorrect() {
        // Valid styling: normal background, dark title text and a hidden error message.
        requireView().findViewById<ConstraintLayout>(R.id.questionLayout)
            .setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
        view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)
            ?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black70
                )
            )
        requireView().findViewById<View>(R.id.errorMessage).gone()
    }

    private fun showError() {
        // Error styling: a red-bordered background and a visible image-specific error text.
        requireView().findViewById<ConstraintLayout>(R.id.questionLayout)
            .setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        requireView().findViewById<TextView>(R.id.errorMessage).text =
            getString(R.string.hr_form_error_message_image)
        requireView().findViewById<View>(R.id.errorMessage).visible()
    }

    override fun saveQuestion() {
        // Only a newly cropped picture is sent. An already uploaded URL left unchanged is not
        // uploaded again.
        if (imageUri != Uri.EMPTY) {
            getQuestion()?.let { question ->
                val type = context?.contentResolver?.getType(imageUri!!) ?: "image/jpeg"
                // Nothing is saved when the file path could not be resolved.
                uriImagePath?.let { viewModel.savePhotoQuestion(question, it, type) }
            }
        }
    }

    override fun updateCategory() {
    }

    /**
     * This fragment's parent check always returns true.
     */
    override fun parentQuestionValidate(): Boolean {
        return true
    }

    /**
     * This fragment's sub-question check always returns true.
     */
    override fun subQuestionValidate(): Boolean {
        return true
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // The dialog is null when the fragment is detached. Every later call is null-safe, so in
        // that case nothing is shown.
        val dialog = activity?.let { Dialog(it, R.style.TransparentDialogStyle) }
        dialog?.setContentView(R.layout.dialog_explanation_question)
        val closeButton: ImageView? = dialog?.findViewById(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationText: TextView? = dialog?.findViewById(R.id.explanationText)
        val imageExplanation: ImageView? = dialog?.findViewById(R.id.imageExplanation)
        val cardImage: CardView? = dialog?.findViewById(com.taltaza.io.roland.R.id.cardImage)
        explanationText?.text = explanation
        // The image and its card are hidden together when there is no explanation image URL.
        if (imageUrl.isNullOrEmpty()) {
            imageExplanation?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else {
            imageExplanation?.let {
                // Glide with DiskCacheStrategy.ALL caches both the original and the transformed
                // explanation image.
                Glide.with(this)
                    .load(imageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).centerCrop())
                    .into(it)
            }
        }
        closeButton?.setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.show()
    }
}
