/*
 * Runs one file-upload question of an HR form. It shows the question's text and an explanation
 * dialog, plus either a preview of the already saved answer file or an empty pick area. Picking a
 * file goes through a permission check, the system document picker and `takeFileForResult`, which
 * resolves a local path, previews it, keeps it in `filePath` and hands it with its MIME type to
 * the view model. Deleting clears that path, sets `fileHasBeenRemoved` and asks the view model to
 * remove the file. `validateQuestion` weighs both fields against the saved answer to decide
 * validity and colour the question frame.
 */
package com.taltaza.io.views.fragments.hrform

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.util.FileUtils
import com.taltaza.io.util.getFilePath
import com.taltaza.io.views.widgets.ThemingTextViewLight
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_form_file.*
import java.io.File

class FileFormFragment : BaseFormQuestionFragment() {
    override fun getLayoutId() = R.layout.fragment_form_file

    /**
     * Set only by the delete button and never cleared here, so after one delete the saved server
     * file no longer counts as an answer in validateQuestion.
     */
    private var fileHasBeenRemoved = false
    /**
     * Local path of the file picked in this session; null until a pick succeeds and again after
     * resetFile.
     */
    private var filePath: String? = null

    override fun loadQuestion() {
        question?.let { question ->
            questionTitle?.text = question.question
            questionDescription?.text = question.description

            if (question.explanation.isNullOrEmpty()) {
                explanationIcon.visibility = View.GONE
            }

            explanationIcon.setOnClickListener {
                question.explanation?.let { explanation ->
                    showExplanationDialog(explanation, question.imageUrl)
                }
            }

            // A saved answer shows its server URL, name and size as the preview; otherwise the
            // empty pick state is shown.
            if (question.answer?.fileUrl != null) {
                loadFilePreview(
                    question.answer?.fileUrl ?: "",
                    question.answer?.fileName,
                    question.answer?.fileSize
                )
            } else {
                resetFile()
            }

            if (question.mandatory) {
                questionTitle?.markedMandatory()
            }
        }

        uploadFileIllustration?.setOnClickListener {
            tryToSelectFile()
        }

        uploadFileButton?.setOnClickListener {
            // The picked file was already sent by saveFile when it was chosen; this button only
            // triggers the view model's general save.
            viewModel.saveQuestion()
        }

        deleteButton?.setOnClickListener {
            fileHasBeenRemoved = true
            resetFile()
        }

        filePreview?.setOnClickListener {
            tryToDownloadFile()
        }

        // The loader overlay follows the view model's upload flag for as long as this fragment's
        // lifecycle is active.
        viewModel.fileLoader.observeNonNull(this) {
            lottieLoaderHrFormFile?.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun loadFilePreview(path: String, file: String? = null, size: String? = null) {
        // Without a given name, the text after the last slash is used: "/storage/docs/cv.pdf"
        // gives "cv.pdf", and a path with no slash gives lastIndexOf -1 + 1 = 0, so the whole
        // string is shown.
        val fileNamePreview = file ?: path.substring(path.lastIndexOf("/") + 1, path.length)
        fileName.text = fileNamePreview
        size?.let { fileSize.text = it }

        // The title switches to a confirmation header while a file is shown; resetFile puts the
        // question text back.
        questionTitle?.text = getString(R.string.hr_form_file_confirmation_header)
        filePreview?.visibility = View.VISIBLE
        uploadFileButton?.visibility = View.VISIBLE
        uploadFileIllustration?.visibility = View.INVISIBLE
    }

    private fun removeFile() {
        question?.let {
            val type = FileUtils.getMimeType(File(filePath ?: ""))
            viewModel.removeFileQuestion(it, filePath ?: "", type)
        }
    }

    private fun resetFile() {
        filePath = null
        questionTitle?.text = question?.question
        filePreview?.visibility = View.GONE
        uploadFileButton?.visibility = View.GONE
        uploadFileIllustration?.visibility = View.VISIBLE

        if (question?.mandatory == true) {
            // The mandatory mark is applied again because the title text was just set back to the
            // plain question.
            this.view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.markedMandatory()
        }

        // resetFile always ends by asking the view model to remove the file, so this also runs
        // when loadQuestion shows the empty state for an unanswered question, with an empty path.
        removeFile()
    }

    private fun saveFile() {
        question?.let {
            val type = FileUtils.getMimeType(File(filePath ?: ""))
            viewModel.saveFileQuestion(it, filePath ?: "", type)
        }
    }

    private fun showCorrect() {
        questionLayout.setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
    }

    private fun showError() {
        questionLayout.setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
    }

    private fun showFilePicker() {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The picker is limited to the MIME filter in FileUtils.MIME_TYPE_Document.
            type = FileUtils.MIME_TYPE_Document
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.also {
            takeFileForResult.launch(it)
        }
    }

    private fun tryToDownloadFile() {
        question?.answer?.fileUrl?.let {
            // If the download service can't be obtained, the tap does nothing.
            val manager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            if (manager != null) {
                val uri = Uri.parse(it)
                val request = DownloadManager.Request(uri).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
                    allowScanningByMediaScanner()
                    // The MIME type comes from the stored file name's extension, e.g. "report.pdf"
                    // gives "pdf", then "application/pdf"; with no extension, no type is set on
                    // the request.
                    question?.answer?.fileName?.let { fileName ->
                        MimeTypeMap.getFileExtensionFromUrl(fileName)?.let { extension ->
                            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                            setMimeType(mimeType)
                        }
                    }
                }

                manager.enqueue(request)
            }
        }
    }

    private fun tryToSelectFile() {
        // The picker opens at once only when the permission check returns true; otherwise
        // onRequestPermissionsResult opens it once the permission prompt returns, whatever the
        // grant results.
        if (activity?.checkPermissionsAndRequest(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == true) {
            showFilePicker()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        showFilePicker()
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    val takeFileForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            result?.data?.data?.let { uri ->
                val mResolver: ContentResolver = requireContext().contentResolver
                // Keeps read access to the chosen document beyond the current picker session.
                mResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val filePath = getFilePath(requireContext(), uri)

                // Only paths longer than three characters are previewed and kept; the field must
                // be assigned before saveFile, because saveFile reads the field, not this local
                // value.
                if (filePath != null && filePath.length > 3) {
                    loadFilePreview(filePath)
                    this.filePath = filePath

                    if (!filePath.isBlank()) {
                        saveFile()
                    }
                }
            }
        }

    override fun fragmentIsVisible() {}

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // Without an attached activity, no dialog is built and every later step is skipped.
        val dialog = activity?.let {
            Dialog(it, R.style.TransparentDialogStyle)
        }

        dialog?.setContentView(R.layout.dialog_explanation_question)
        val closeButtonDialog = dialog?.findViewById<ImageView>(R.id.closeButtonDialog)
        val explanationText = dialog?.findViewById<TextView>(R.id.explanationText)
        val imageExplanation = dialog?.findViewById<ImageView>(R.id.imageExplanation)
        val cardImage = dialog?.findViewById<CardView>(R.id.cardImage)
        explanationText?.let { it.text = explanation }
        // The image card is hidden when there is no image URL; otherwise Glide loads the image and
        // caches it on disk.
        if (imageUrl.isNullOrEmpty()) {
            imageExplanation?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else {
            imageExplanation?.let {
                Glide.with(this)
                    .load(imageUrl)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(it)
            }
        }
        closeButtonDialog?.setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show()
    }

    override fun validateQuestion(): Boolean {
        return question?.let { question ->
            when {
                // The first matching branch wins. A saved answer counts as valid while nothing new
                // has been picked and nothing deleted; after a delete only the shared validator,
                // given the local path, can accept the question.
                !question.answer?.imageUrl.isNullOrEmpty() && filePath.isNullOrBlank() && !fileHasBeenRemoved -> {
                    showCorrect()
                    true
                }

                !question.answer?.fileUrl.isNullOrEmpty() && !fileHasBeenRemoved -> {
                    showCorrect()
                    true
                }

                validateHrFormQuestion(question, filePath = filePath) == HrFormValidationResult.Valid -> {
                    showCorrect()
                    true
                }

                else -> {
                    showError()
                    false
                }
            }
        } ?: false
    }

    /**
     * These base hooks do nothing for this question type; its state changes through the file
     * callbacks above.
     */
    override fun updateCategory() {}

    override fun parentQuestionValidate(): Boolean {
        return true
    }

    override fun subQuestionValidate(): Boolean {
        return true
    }
    override fun saveQuestion() {
    }

    companion object {
        const val RESULT_SELECT_FILE = 101

        /**
         * The question travels in the arguments bundle under "arg_question", so it is restored
         * when the fragment is recreated.
         */
        fun newInstance(question: Question): FileFormFragment {
            val fragment = FileFormFragment()
            val bundle = Bundle()
            bundle.putParcelable("arg_question", question)
            fragment.arguments = bundle
            return fragment
        }
    }
}
