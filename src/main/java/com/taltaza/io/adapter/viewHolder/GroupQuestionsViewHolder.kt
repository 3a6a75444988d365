/*
 * Renders one question of a grouped form inside a recycler row and turns the user's input back
 * into a GroupQuestionAnswer. bindItem resets the shared answer field, then loadGroupQuestion
 * sends each answerType to its own setup method, which shows the right widgets and preloads any
 * saved answer. Most of the live answer sits on the AutoCompleteTextView's tag: typed text, image
 * URL, file URL or a list of option ids. The save and validate methods read that tag back. Maps
 * keyed by bindingAdapterPosition hold selections, option adapters and cropped-image URIs, while
 * fetchIntentForImage and fetchIntentForFile take the results of the crop and file-pick flows
 * started here.
 */
package com.taltaza.io.adapter.viewHolder

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterV2
import com.taltaza.io.adapter.MultipleChoiceFormGroupAdapter
import com.taltaza.io.data.db.models.hr_form.GroupQuestion
import com.taltaza.io.data.db.models.hr_form.GroupQuestionAnswer
import com.taltaza.io.extensions.afterTextChanged
import com.taltaza.io.extensions.capitalize
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.visible
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.util.FileUtils
import com.taltaza.io.viewmodel.HrFormViewModel
import com.taltaza.io.views.activities.HrFormActivity
import com.taltaza.io.views.fragments.hrform.DateInputMask
import com.taltaza.io.views.widgets.ThemingTextViewLight
import com.canhub.cropper.CropImageView

import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.bumptech.glide.request.RequestOptions

import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.options
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * The two launchers start the image-crop and document-pick flows, and viewModel is told when a
 * file answer is removed. When activity is null, Glide loads into the row, the remove-picture
 * dialog, keyboard hiding, downloads and the permission check are all skipped.
 */
class GroupQuestionsViewHolder(
    itemView: View,
    listener: OnItemClickListener,
    val activity: HrFormActivity?,
    val cropImage: ActivityResultLauncher<CropImageContractOptions>,
    val takeFileForResult: ActivityResultLauncher<Intent>,
    val viewModel: HrFormViewModel
) : GenericAdapterV2.AbstractViewHolder<GroupQuestion>(itemView) {

    /**
     * Told the row position before an image crop or file pick starts, in openActivity and
     * tryToSelectFile.
     */
    private val onClickListener: OnItemClickListener = listener

    /**
     * Set by bindItem. While it is null, validateQuestion returns false and saveGroupQuestion
     * falls through to saveTextType.
     */
    var question: GroupQuestion? = null
    /**
     * Selected option ids per adapter position for multiple-choice questions. validateQuestion
     * passes the entry for the current position to validateHrFormQuestion.
     */
    var selectedItems = HashMap<Int, MutableList<Long>>()
    /**
     * Both put and remove go through safe calls, so neither does anything while this map is null.
     */
    private var filePath: HashMap<Int, String>? = null

    /**
     * Multiple-choice adapters keyed by position. initRecyclerView attaches the entry for the
     * current position, so multipleChoiceTypeSetting must store the adapter before it calls
     * initRecyclerView.
     */
    private var groupAdapter = HashMap<Int, MultipleChoiceFormGroupAdapter>()

    /**
     * File paths of cropped images keyed by position, filled by fetchIntentForImage when the crop
     * result can give one.
     */
    private var uriImagePath = HashMap<Int, String>()
    /**
     * Content URIs of cropped images keyed by position. The no-argument loadPictureAndUpdateView
     * loads from here.
     */
    private var imageUri = HashMap<Int, Uri>()

    private var imageHasBeenRemoved: Boolean = false
    /**
     * The answer saveFileType returns. loadFilePreview sets it and resetFile clears it.
     */
    private var fileGroupAnswer: GroupQuestionAnswer? = null
    private var fileHasBeenRemoved: Boolean = false
    val ctx = itemView.context
    /**
     * The layout's own input type, read once at construction. checkKeyboardType restores it for
     * non-numeric text questions, because the same field is reused across binds and the numeric
     * and date setups overwrite it.
     */
    private val defaultInputType = itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).inputType
    // The watchers a bind puts on the answer field; the next bind takes them off before its own.
    private val dateMask = DateInputMask(itemView.findViewById(R.id.groupAnswerText))
    /**
     * Only textTypeSetting installs this watcher. bindItem removes it before it sets new text.
     */
    private var tagWatcher: TextWatcher? = null

    /**
     * Number and PhoneNumber answers get a numeric keypad. Every other text type gets back the
     * layout's default input type.
     */
    private fun checkKeyboardType(textQuestion: GroupQuestion) {
        if (textQuestion.answerType == GroupQuestion.QuestionType.Number ||
            textQuestion.answerType == GroupQuestion.QuestionType.PhoneNumber
        ) {
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).apply {
                // This must come before the transformation below: setting a password input type
                // installs masking, and the override that follows returns the source unchanged so
                // the digits stay readable.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
                transformationMethod = object : PasswordTransformationMethod() {
                    override fun getTransformation(
                        source: CharSequence,
                        view: View?
                    ): CharSequence {
                        return source
                    }
                }
            }
        } else {
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).inputType = defaultInputType
        }
    }

    /**
     * Only Text answers may wrap onto several lines; Number, PhoneNumber, Email and IBAN stay
     * single-line.
     */
    private fun checkMultiline(textQuestion: GroupQuestion){
        val answerType: GroupQuestion.QuestionType? = textQuestion.answerType

        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).apply {
            isSingleLine = answerType != GroupQuestion.QuestionType.Text
        }
    }

    /**
     * A stored value in yyyy-MM-dd'T'HH:mm:ss.SSSZ form is shown as dd/MM/yyyy. A value that fails
     * to parse shows an empty field, and with no stored value the field keeps the text bindItem
     * gave it.
     */
    private fun dateTypeSetting(question: GroupQuestion) {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(false, false)

        if (!question.answer?.textAnswer.isNullOrEmpty()) {
            val dateText: String = try {
                val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                // This output format has no locale argument, so it uses the device default. The
                // parser above is fixed to English.
                val output = SimpleDateFormat("dd/MM/yyyy")
                val d = input.parse(question.answer?.textAnswer)
                output.format(d)
            } catch (e: ParseException) {
                ""
            }

            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
                setText(dateText)
            }

            // Posted so the cursor moves to the end only after the new text is in place. A missing
            // view gives position 0.
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.post {
                itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.setSelection(
                    itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.length()
                        ?: 0
                )
            }
        }

        // This gives the same visible numeric keypad that checkKeyboardType uses, for typing
        // dd/MM/yyyy digits.
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            .apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            ?.apply {
                transformationMethod = object : PasswordTransformationMethod() {
                    override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
                        return source!!
                    }
                }
            }
        // The mask starts after any saved date is shown. bindItem stops it at the start of the
        // next bind.
        dateMask.listen()
    }

    /**
     * setupQuestion sends every answerType not listed there to this method, including Dropdown and
     * a null type. The option texts fill the suggestion list, and a saved answer is shown through
     * its first option id.
     */
    private fun dropDownTypeSettings(question: GroupQuestion) {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(false, false)
        itemView.findViewById<ImageView>(R.id.groupDropdownArrow)?.visibility = View.VISIBLE

        val strings =
            question.answerOptions?.map { answerOption -> answerOption.option } ?: emptyList()

        val adapterDropdown =
            ArrayAdapter(ctx, R.layout.select_dropdown_hr_form, strings)

        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
            // With threshold 1, suggestions appear after the first typed character.
            threshold = 1
        }

        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
            setAdapter(adapterDropdown)
        }

        // The arrow toggles the popup: it closes an open popup and opens a closed one.
        itemView.findViewById<ImageView>(R.id.groupDropdownArrow)
            ?.setOnTouchListener { v, event ->
                if (itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).isPopupShowing) {
                    itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
                        ?.dismissDropDown()
                } else {
                    itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.showDropDown()
                }
                // Returning false leaves the touch event unconsumed.
                false
            }

        // Only the first saved id is shown. An empty list leaves the field with the text bindItem
        // set.
        question.answer?.multipleChoiceAnswers?.apply {
            if (this.isNotEmpty())
                itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
                    ?.setText(getGroupOptionById(this[0], question))
        }
    }

    /**
     * This hides the image box and the text field. A saved fileUrl goes onto the tag and shows a
     * preview. Without one, resetFile runs, which also calls viewModel.removeGroupFile for this
     * question id on every such bind.
     */
    private fun fileTypeSetting(question: GroupQuestion) {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(false, false)
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).visibleOrGone(false, false)
        if (question.answer?.fileUrl != null) {
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
                ?.apply { tag = question.answer?.fileUrl }

            // loadFilePreview, called right below, replaces fileGroupAnswer with its own value, so
            // this object is not what saveFileType returns.
            fileGroupAnswer = GroupQuestionAnswer(
                "null", null, null, Date(), question.answer?.fileUrl,
                question.answer?.fileName, question.answer?.fileSize
            )

            loadFilePreview(
                question.answer?.fileUrl ?: "",
                question.answer?.fileName,
                question.answer?.fileSize
            )
        } else {
            resetFile()
        }
        itemView.findViewById<ImageView>(R.id.uploadFileIllustration)
            ?.setOnClickListener { tryToSelectFile() }
        itemView.findViewById<ImageView>(R.id.deleteButton)?.setOnClickListener { resetFile() }
        itemView.findViewById<ViewGroup>(R.id.filePreview)
            ?.setOnClickListener { tryToDownloadFile() }
    }

    /**
     * Compares the text to each option's text exactly, with case counting. With options No (id 3)
     * and Yes (id 7), "Yes" gives 7 and "yes" gives -1. No question, no options or no match all
     * give -1.
     */
    private fun findAnswerIdGroupQuestion(text: String): Long {
        val foundGroupQuestions =
            question?.answerOptions?.filter { answerOption -> answerOption.option == text }
                ?: emptyList()

        return if (foundGroupQuestions.isEmpty()) -1 else foundGroupQuestions[0].id
    }

    /**
     * Returns an empty string for -1 or when there are no options. It is also empty when no
     * option has this id or the matching option's text is null.
     */
    private fun getGroupOptionById(answerOptionId: Long, question: GroupQuestion?): String {
        return if (answerOptionId == -1L || question?.answerOptions == null) ""
        else question?.answerOptions?.firstOrNull { answerOption -> answerOption.id == answerOptionId }?.option
            ?: ""
    }

    /**
     * Each touch on the view hides the keyboard through the activity without consuming the event.
     * Calling this again replaces the previous listener on that view.
     */
    private fun handleKeyBoardDismiss(view: View) {
        view.setOnTouchListener { v, event ->
            activity?.hideKeyboard()
            false
        }
    }

    /**
     * The saved image URL comes from the base holder's item property, not from question. It is put
     * on the tag so saveImageType and validateQuestion read it back unless a new crop replaces it.
     */
    private fun imageTypeSetting() {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(true, false)
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).visibleOrGone(false, false)

        itemView.findViewById<ImageView>(R.id.photoUploadButtonForm)
            ?.setOnClickListener { openActivity() }

        item?.answer?.imageUrl?.let { imageUrl ->
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
                ?.apply { tag = imageUrl }

            loadPictureAndUpdateView(imageUrl)
        } ?: run {
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag = null
            itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility = View.VISIBLE
        }

        itemView.findViewById<ImageView>(R.id.binPhotoButton)
            ?.setOnClickListener { removeCurrentPicture() }
    }

    /**
     * The grid gets numberOfColumns columns and the adapter stored for the current position. It is
     * null if none was stored, which leaves the list without items.
     */
    private fun initRecyclerView(numberOfColumns: Int) {
        itemView.findViewById<RecyclerView>(R.id.groupQuestionOptions)?.apply {
            layoutManager = GridLayoutManager(ctx, numberOfColumns)
            adapter = groupAdapter[bindingAdapterPosition]
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
        }
    }

    /**
     * The display name falls back to the part after the last slash: "/files/docs/report.pdf" gives
     * "report.pdf", and a path with no slash is used whole. fileGroupAnswer takes the path as its
     * file URL and the shown name as its file name.
     */
    private fun loadFilePreview(
        path: String,
        file: String? = null,
        size: String? = null
    ) {
        itemView.findViewById<TextView>(R.id.fileName)
            .text = file ?: path.substring(path.lastIndexOf("/") + 1, path.length)

        fileGroupAnswer = GroupQuestionAnswer(
            null,
            null,
            null,
            Date(),
            path,
            itemView.findViewById<TextView>(R.id.fileName).text.toString(),
            size
        )

        // With a null size, the size view keeps whatever text it already had.
        if (size != null)
            itemView.findViewById<TextView>(R.id.fileSize).text = size

        // The title switches to a confirmation header while a file is shown. resetFile puts the
        // question text back.
        itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)
            ?.text = itemView.context.getString(R.string.hr_form_file_confirmation_header)
        itemView.findViewById<ViewGroup>(R.id.filePreview)?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the illustration's layout space while the preview is
        // shown.
        itemView.findViewById<ImageView>(R.id.uploadFileIllustration)?.visibility = View.INVISIBLE
    }

    private fun loadGroupQuestion(item: GroupQuestion) {
        // The per-type setup runs first, so the listeners below are added on top of whatever that
        // setup installed.
        setupQuestion(item)

        if(item.explanation.isNullOrEmpty()){
            itemView.findViewById<ImageView>(R.id.groupExplanationIcon)?.visibility = View.GONE
        }

        itemView.findViewById<ImageView>(R.id.groupExplanationIcon)?.setOnClickListener{
            item.explanation?.let {
                showExplanationDialog(it,item.imageUrl)
            }
        }

        setQuestionTitleColorChange(
            itemView.findViewById(R.id.groupAnswerText),
            itemView.findViewById(R.id.groupQuestionTitle)
        )

        // IME_ACTION_PREVIOUS reinstalls the keyboard-hiding touch listener on the row and
        // consumes the action. Every other action is passed on.
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            ?.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    handleKeyBoardDismiss(itemView)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

        // Touching the field clears any error styling from an earlier validation. Returning false
        // lets focus and typing go ahead.
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).setOnTouchListener { _, _ ->
            showCorrect()
            false
        }
    }

    /**
     * Loads the cropped image URI stored for the current position, fitted and then given rounded
     * corners of radius 16. The visibility swap to preview plus delete button happens even when
     * activity is null.
     */
    private fun loadPictureAndUpdateView() {
        activity?.let {
            Glide.with(it)
                .load(
                    imageUri[bindingAdapterPosition]
                )
                .apply(
                    RequestOptions()
                        .transform(
                            FitCenter(),
                            RoundedCorners(16)
                        )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView))
        }
        itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility =
            View.VISIBLE
        itemView.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility =
            View.GONE
        itemView.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.VISIBLE

    }

    /**
     * Works like the overload above, but loads a saved remote URL.
     */
    private fun loadPictureAndUpdateView(imageUrl: String) {
        activity?.let {
            Glide.with(it)
                .load(imageUrl)
                .apply(
                    RequestOptions()
                        .transform(
                            FitCenter(),
                            RoundedCorners(16)
                        )
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView))
        }
        itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility =
            View.VISIBLE
        itemView.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility =
            View.GONE
        itemView.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.VISIBLE

    }

    /**
     * Each bind resets this position's selection to an empty list, then restores it from the saved
     * answer. The selection is mirrored on the tag so saveMultipleType and validateQuestion see
     * the same ids.
     */
    private fun multipleChoiceTypeSetting(choiceQuestion: GroupQuestion) {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(false, false)
        selectedItems[bindingAdapterPosition] = ArrayList()

        val adapter =
            MultipleChoiceFormGroupAdapter(
                choiceQuestion.multipleAnswersAllowed ?: false,
                object : MultipleChoiceFormGroupAdapter.OnItemClickListener {
                    // Tapping a selected id removes it. An unselected id is added when several
                    // answers are allowed; otherwise it replaces the list. In single choice, [4]
                    // tapped with 9 gives [9], and tapping 9 again gives [].
                    override fun onItemClicked(answerOptionID: Long) {
                        var itemIsOnList: MutableList<Long> = ArrayList()
                        // The !! relies on the entry set at the start of the setup for this
                        // position. The position is read when the tap happens.
                        itemIsOnList = selectedItems[bindingAdapterPosition]!!

                        if (itemIsOnList.contains(answerOptionID))
                            itemIsOnList.remove(answerOptionID)
                        else {
                            if (choiceQuestion.multipleAnswersAllowed == true) {
                                itemIsOnList.add(answerOptionID)
                            } else {
                                itemIsOnList = mutableListOf(answerOptionID)
                            }
                        }

                        // After an add or a remove, the tag and selectedItems hold the very same
                        // list object.
                        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).tag =
                            itemIsOnList
                        selectedItems[bindingAdapterPosition] = itemIsOnList
                    }
                })

        groupAdapter[bindingAdapterPosition] = adapter
        itemView.findViewById<RecyclerView>(R.id.groupQuestionOptions)?.visibility = View.VISIBLE
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            ?.gone(false)

        choiceQuestion.answerOptions?.apply {
            // More than four options use two columns: five options give 2 columns and four give 1.
            initRecyclerView(
                if (this.size > 4) 2 else 1
            )

            choiceQuestion.answer?.multipleChoiceAnswers?.apply {
                // Each toMutableList call makes a new list, so the adapter, selectedItems and the
                // tag each start with their own copy of the saved ids.
                groupAdapter[bindingAdapterPosition]?.selectedItems = this.toMutableList()
                selectedItems[bindingAdapterPosition] = this.toMutableList()
                itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).tag =
                    this.toMutableList()

            }

            groupAdapter[bindingAdapterPosition]?.setItems(this)
        }

        // Only an explicit false triggers this call. A null multipleAnswersAllowed skips it,
        // although the constructor above treated null as false.
        if (choiceQuestion.multipleAnswersAllowed == false) groupAdapter[bindingAdapterPosition]?.setUniqueChoiceAnswer {}
    }

    /**
     * Asks the system picker for one openable document of FileUtils.MIME_TYPE_Document type. The
     * result comes back through takeFileForResult.
     */
    private fun openStorageAccess() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = FileUtils.MIME_TYPE_Document
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        takeFileForResult.launch(intent)
    }

    /**
     * Asks for confirmation. Accepting swaps visibility back to the upload button and clears the
     * tag; the imageUri entries are left as they are.
     */
    private fun removeCurrentPicture() {
        activity?.let {
            val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(it)
            // Cancelling only closes the dialog and changes nothing.
            alertDialogBuilder.setMessage(ctx.getString(R.string.essay_picture_remove_message))
                .setPositiveButton(
                    ctx.getString(R.string.button_accept_text)
                ) { _, _ ->
                    itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag = null
                    itemView.findViewById<AppCompatImageView>(R.id.photoUploadImageView)?.visibility =
                        View.GONE
                    itemView.findViewById<ImageView>(R.id.binPhotoButton)?.visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.photoUploadButtonForm)?.visibility =
                        View.VISIBLE
                }
                .setNegativeButton(
                    ctx.getString(R.string.button_cancel_text)
                ) { _, _ ->

                }
            val dialog = alertDialogBuilder.create()
            dialog.show()
        }
    }

    /**
     * Without a bound question, the id sent is -1. The two other arguments are always empty
     * strings.
     */
    private fun removeFile() {
        val questionId = question?.id ?: -1L
        viewModel.removeGroupFile(
            questionId = questionId,
            "",
            ""
        )
    }

    /**
     * Clears the file answer and the preview, then restores the upload illustration and the title.
     * The title comes back as question.question without the capitalize that bindItem applies, and
     * the mandatory mark is added again.
     */
    private fun resetFile() {
        fileGroupAnswer = null
        filePath?.remove(bindingAdapterPosition)
        itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)
            ?.text = question?.question
        itemView.findViewById<ViewGroup>(R.id.filePreview)?.visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.uploadFileIllustration)?.visibility = View.VISIBLE
        item?.apply {
            if (mandatory) {
                itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)
                    ?.markedMandatory()
            }
        }
        removeFile()
    }

    /**
     * The parse is strict, so a day of 32 or a month of 13 is rejected instead of rolled over. A
     * parsed date is written in the ISO-like pattern with the default time zone's offset; any
     * failure returns an answer whose text is null.
     */
    private fun saveDateType(): GroupQuestionAnswer {
        val date = "dd/MM/yyyy"
        var groupQuestionAnswer = GroupQuestionAnswer(
            null, null, null, Date(), null,
            null, null
        )
        val sdf = SimpleDateFormat(date).apply {
            isLenient = false
        }
        // Every exception, not only ParseException, is caught and turned into a null date.
        val parsedDate = try {
            sdf.parse(itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).text.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (parsedDate != null) {
            val newSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
            val stringDate = newSdf.format(parsedDate)

            groupQuestionAnswer = GroupQuestionAnswer(
                stringDate, null, null, Date(), null,
                null, null
            )
        }

        return groupQuestionAnswer
    }

    /**
     * Text that matches no option text gives an answer with no option ids.
     */
    private fun saveDropDownType(): GroupQuestionAnswer {
        var groupQuestionAnswer = GroupQuestionAnswer(
            null, null, null, Date(), null,
            null, null
        )
        val answerOptionId =
            findAnswerIdGroupQuestion(itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.text.toString())

        if (answerOptionId != -1L) {
            groupQuestionAnswer = GroupQuestionAnswer(
                null, listOf(answerOptionId), null,
                Date(), null, null, null
            )
        }

        return groupQuestionAnswer
    }

    /**
     * With no preview loaded, this returns an answer with every field null except the timestamp.
     */
    private fun saveFileType(): GroupQuestionAnswer {
        return fileGroupAnswer ?: GroupQuestionAnswer(
            null, null, null, Date(), null,
            null, null
        )
    }

    /**
     * A null tag becomes the string "null" through Kotlin's toString on null, and that string is
     * what gets stored.
     */
    private fun saveImageType(): GroupQuestionAnswer {
        val imageUrl =
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag.toString().trim()
        return GroupQuestionAnswer(
            null, null, imageUrl,
            Date(), null, null, null
        )
    }

    private fun saveMultipleType(): GroupQuestionAnswer {
        val groupQuestionAnswer = GroupQuestionAnswer(
            null, null, null, Date(), null,
            null, null
        )

        val tempList: MutableList<Long> = ArrayList()
        // The tag must hold a collection of option ids, as the multiple-choice setup leaves it;
        // any other object is ignored.
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText).tag?.let {
            tempList.addAll(
                (it as? Collection<Long>) ?: emptyList()
            )
        }

        // The list is empty when the tag is null or is not a collection.
        return GroupQuestionAnswer(null, tempList, null, Date(), null, null, null)
    }

    /**
     * This uses the trimmed field text. Only when that is empty does it fall back to the tag,
     * which becomes "null" if the tag is null.
     */
    private fun saveTextType(): GroupQuestionAnswer {
        val textAnswer =
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
                ?.text.toString().trim()
                .ifEmpty { itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag.toString() }

        return GroupQuestionAnswer(
            textAnswer, null, null, Date(), null,
            null, null
        )
    }

    /**
     * Text, Number, PhoneNumber, Email and IBAN share the free-text setup. Anything not listed,
     * including Dropdown and null, goes to the dropdown setup.
     */
    private fun setupQuestion(groupQuestion: GroupQuestion) {
        when (groupQuestion.answerType) {
            GroupQuestion.QuestionType.Text, GroupQuestion.QuestionType.Number,
            GroupQuestion.QuestionType.PhoneNumber, GroupQuestion.QuestionType.Email,
            GroupQuestion.QuestionType.IBAN -> textTypeSetting(groupQuestion)
            GroupQuestion.QuestionType.Image -> imageTypeSetting()
            GroupQuestion.QuestionType.File -> fileTypeSetting(groupQuestion)
            GroupQuestion.QuestionType.Date -> dateTypeSetting(groupQuestion)
            GroupQuestion.QuestionType.MultipleChoice -> multipleChoiceTypeSetting(groupQuestion)
            else -> dropDownTypeSettings(groupQuestion)
        }
    }

    /**
     * Resets the row background, the title colour and the field tint to the neutral look, and
     * hides the error text.
     */
    private fun showCorrect() {
        itemView.findViewById<ConstraintLayout>(R.id.groupQuestionLayout)
            .setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
        itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)
            ?.setTextColor(ContextCompat.getColor(itemView.context, R.color.black70))
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            .backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primary))
        itemView.findViewById<TextView>(R.id.groupErrorMessage).gone()
    }

    /**
     * The field is always tinted red. The message comes from the first true flag in parameter
     * order, and the file flag reuses the mandatory text. With no flag set, the error view keeps
     * its previous text and visibility.
     */
    private fun showError(
        mandatory: Boolean,
        iban: Boolean = false,
        email: Boolean = false,
        invalidOption: Boolean,
        image: Boolean = false,
        file: Boolean = false,
        dateFormat: Boolean = false
    ) {
        val context = itemView.context
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            .backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.error_red))

        when {
            mandatory -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_mandatory)
            }?.visible()
            iban -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_iban)
            }?.visible()
            email -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_email)
            }?.visible()
            invalidOption -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_dropdown)
            }?.visible()
            image -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_image)
            }?.visible()
            file -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_mandatory)
            }?.visible()
            dateFormat -> itemView.findViewById<TextView>(R.id.groupErrorMessage)?.apply {
                text = context.getString(R.string.hr_form_error_message_date)
            }?.visible()
        }
    }

    private fun showFilePicker() {
        openStorageAccess()
    }

    /**
     * The text field is shown and preloaded with any saved text, cursor at the end. The watcher
     * copies every change onto the tag, and it is kept in tagWatcher so the next bindItem can take
     * it off.
     */
    private fun textTypeSetting(question: GroupQuestion) {
        itemView.findViewById<ConstraintLayout>(R.id.layoutButtonImageUpload).visibleOrGone(false, false)
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.visible(false)

        question.answer?.textAnswer?.let {
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
                setText(it)
            }

            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.post {
                itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.setSelection(
                    itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.length()
                        ?: 0
                )
            }
        }

        tagWatcher = itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)
            ?.afterTextChanged { itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag = it }
        checkKeyboardType(question)
        checkMultiline(question)
    }

    /**
     * The download uses the bound question's saved fileUrl, not a file picked in this session. The
     * system shows a notification only on completion, and the MIME type is set only when an
     * extension can be read from fileName.
     */
    private fun tryToDownloadFile() {
        question?.answer?.fileUrl?.let { imageString ->
            val downloadManager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            downloadManager?.apply {
                val downloadRequest = DownloadManager.Request(Uri.parse(imageString)).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
                    allowScanningByMediaScanner()
                    question?.answer?.fileName?.let {
                        MimeTypeMap.getFileExtensionFromUrl(it)?.apply {
                            setMimeType(
                                MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(this)
                            )
                        }
                    }
                }
                enqueue(downloadRequest)
            }
        }
    }

    /**
     * The listener gets the position first. The picker then opens only when
     * checkPermissionsAndRequest returns true for both storage permissions at the time of the
     * call.
     */
    private fun tryToSelectFile() {
        onClickListener.onItemClicked(position = bindingAdapterPosition)

        val permissionGranted = activity?.checkPermissionsAndRequest(
            permissions = listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) == true
        if (permissionGranted)
            showFilePicker()
    }

    /**
     * Order matters here: the previous bind's date mask and text watcher come off before setText,
     * so the new text is not handled by them. The tag is then cleared, and the option list and
     * dropdown arrow are hidden; only the multiple-choice and dropdown setups show them again.
     */
    override fun bindItem(item: GroupQuestion) {
        question = item
        itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)
            ?.text = item.question.capitalize()
        itemView.findViewById<TextView>(R.id.groupQuestionDescription)?.text = item.description

        if(item.explanation.isNullOrEmpty()){
            itemView.findViewById<ImageView>(R.id.groupExplanationIcon)?.visibility = View.GONE
        } else {
            itemView.findViewById<ImageView>(R.id.groupExplanationIcon)?.visibility = View.VISIBLE
        }

        itemView.findViewById<ImageView>(R.id.groupExplanationIcon)?.setOnClickListener{
            item.explanation?.let {
                showExplanationDialog(it,item.imageUrl)
            }
        }

        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
            dateMask.stop()
            tagWatcher?.let { removeTextChangedListener(it) }
            setText(item.answer?.textAnswer)
            tag = null
        }

        // The mandatory mark is applied after the title text is reset above. Only mandatory
        // questions get it.
        if (item.mandatory) {
            itemView.findViewById<ThemingTextViewLight>(R.id.groupQuestionTitle)?.markedMandatory()
        }

        itemView.findViewById<RecyclerView>(R.id.groupQuestionOptions)?.visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.groupDropdownArrow)?.visibility = View.GONE

        loadGroupQuestion(item)
        handleKeyBoardDismiss(itemView)
    }

    /**
     * The tag takes the fileUrl from the pick result, which may be null, while the preview and
     * fileGroupAnswer use the local path. saveFileType therefore returns the path, not fileUrl, as
     * the file URL.
     */
    fun fetchIntentForFile(path: String, fileUrl: String?, fileName: String?, fileSize: String?) {
        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
            tag = fileUrl
        }
        filePath?.put(bindingAdapterPosition, path)
        loadFilePreview(path, fileName, fileSize)
    }

    /**
     * The position is read once so all three maps use the same key. The tag gets imageUrl, which
     * saveImageType returns, while the preview loads the local crop URI.
     */
    fun fetchIntentForImage(result: CropImageView.CropResult, imageUrl: String) {
        val position = bindingAdapterPosition
        result.uriContent?.apply {
            imageUri[position] = this
        }

        result.getUriFilePath(ctx)?.apply {
            uriImagePath[position] = this
        }

        itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.apply {
            tag = imageUrl
        }

        loadPictureAndUpdateView()
    }

    /**
     * Tells the listener this row's position, then starts the cropper with guidelines shown.
     */
    fun openActivity() {
        onClickListener.onItemClicked(bindingAdapterPosition)

        cropImage.launch(options { setGuidelines(CropImageView.Guidelines.ON) })

    }

    /**
     * Dropdown is named here, while setupQuestion reaches the dropdown setup through its else
     * branch. A null answerType and every free-text type are saved as text.
     */
    fun saveGroupQuestion(): GroupQuestionAnswer {
        return when (question?.answerType) {
            GroupQuestion.QuestionType.Image -> saveImageType()
            GroupQuestion.QuestionType.File -> saveFileType()
            GroupQuestion.QuestionType.Date -> saveDateType()
            GroupQuestion.QuestionType.MultipleChoice -> saveMultipleType()
            GroupQuestion.QuestionType.Dropdown -> saveDropDownType()
            else -> saveTextType()
        }
    }

    protected fun setQuestionTitleColorChange(
        viewThatHasFocus: View,
        questionTitle: TextView
    ) {
        // Focus gives the title black100 and losing focus gives black50. showCorrect separately
        // sets black70.
        viewThatHasFocus.setOnFocusChangeListener { _, hasFocus ->
            questionTitle.setTextColor(
                ContextCompat.getColor(ctx, if (hasFocus) R.color.black100 else R.color.black50)
            )
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(position: Int)
    }

    /**
     * The dialog shows the explanation text. Without an image URL, the image and its card are
     * hidden; with one, Glide loads it fitted, caching the original data on disk.
     */
    fun showExplanationDialog(explanation: String, imageUrl: String?) {
        val dialog = Dialog(ctx, R.style.TransparentDialogStyle)
        dialog.setContentView(R.layout.dialog_explanation_question)

        val closeButton = dialog.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationText = dialog.findViewById<TextView>(R.id.explanationText)
        val explanationImage = dialog.findViewById<ImageView>(R.id.imageExplanation)
        val cardImage = dialog.findViewById<CardView>(com.taltaza.io.roland.R.id.cardImage)

        explanationText?.text = explanation

        // Carrega a imagem se existir
        if (imageUrl.isNullOrEmpty()) {
            explanationImage?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else {
            explanationImage?.let {
                Glide.with(ctx)
                    .load(imageUrl)
                    .apply(
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                            .fitCenter()
                    )
                    .into(it)
            }
        }

        // Only the close button dismisses the dialog in code.
        closeButton?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The field text is used first, and the tag only when the field or its text is null. The tag
     * is also passed as an image URI and as a file string, and validateHrFormQuestion decides
     * which of these matter for the question's type.
     */
    fun validateQuestion(): Boolean {

        val question = question ?: return false

        val answer = itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.text
            ?: itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag
        val answerText = answer.toString()

        val answerOptions = question.answerOptions

        // The tag's string form is parsed, so a null tag gives a URI made from "null".
        val imageUri = Uri.parse(
            itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag.toString()
        ) ?: Uri.EMPTY
        val file = itemView.findViewById<AutoCompleteTextView>(R.id.groupAnswerText)?.tag
        val fileString = file.toString()

        val result = validateHrFormQuestion(
            question,
            answerText,
            imageUri,
            fileString,
            selectedItems[bindingAdapterPosition],
            answerOptions
        )

        // A Valid result restores the neutral styling and returns true. Any other result gives the
        // error background and message and returns false.
        return when (result) {
            HrFormValidationResult.Valid -> {
                showCorrect()
                true
            }
            else -> {
                itemView.findViewById<ConstraintLayout>(R.id.groupQuestionLayout)
                    .setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)

                // Each flag matches one validation result. A non-Valid result outside these six
                // leaves every flag false, so showError only tints the field red.
                val mandatory = result == HrFormValidationResult.Mandatory
                val iban = result == HrFormValidationResult.InvalidIBAN
                val dropdown = result == HrFormValidationResult.InvalidDropdown
                val date = result == HrFormValidationResult.InvalidDate
                showError(
                    mandatory = mandatory,
                    iban = iban,
                    email = result == HrFormValidationResult.InvalidEmail,
                    invalidOption = dropdown,
                    file = result == HrFormValidationResult.InvalidFile,
                    dateFormat = date
                )
                false
            }
        }
    }
}
