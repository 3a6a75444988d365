/*
 * Shows a multiple-choice HR form question as a grid of options and, when the chosen options match
 * the question's trigger answer, swaps to a sub-question panel in the same view. The sub-question
 * is set up per answer type as text, number, date, dropdown or nested multiple choice. It is saved
 * together with the parent answer. Two flags shared by the click handlers, saveQuestion and the
 * base-class hooks record whether a sub-question exists and whether its panel is showing.
 * loadQuestion must run before saving or validating, because it creates the parent adapter.
 */
package com.taltaza.io.views.fragments.hrform

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Sub
import com.taltaza.io.data.db.models.hr_form.SubAnswer
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.visible
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextViewLight
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide

class MultipleChoiceFormFragment : BaseFormQuestionFragment() {

    override fun getLayoutId() = R.layout.fragment_form_multiple_choice

    /**
     * The sub-question currently on screen; it is set only by loadSubQuestion and read by
     * saveSubQuestion to choose how to save it.
     */
    private var subQuestion: Sub? = null
    /**
     * The adapter for the parent options, created in loadQuestion; saveQuestion and
     * validateQuestion read its selection, so they fail if loadQuestion has not run.
     */
    private lateinit var adapter: MultipleChoiceFormAdapter
    /**
     * This default allows only one answer and is replaced in multipleChoiceTypeSetting; the other
     * sub-question types keep it, so its selection stays empty for them.
     */
    private var subAdapter: MultipleChoiceFormAdapter = MultipleChoiceFormAdapter(false)
    /**
     * When true, saveQuestion also stores the sub-answer. It is reset from the question in
     * loadQuestion and fragmentIsVisible, and cleared by the parent continue button when the
     * trigger answer is not selected.
     */
    var isSubQuestionAvailable = false
    /**
     * True while the sub-question panel replaces the parent layout; the back button sets it false,
     * and parentQuestionValidate and subQuestionValidate use it to decide what to close.
     */
    var isSubQuestionOpened = false

    /**
     * Only Number and PhoneNumber sub-questions get the numeric keypad; other types keep the input
     * type the field already had.
     */
    private fun checkKeyboardType(
        textQuestion: Sub,
    ) {
        when (textQuestion.answerType) {
            Sub.QuestionType.Number, Sub.QuestionType.PhoneNumber -> {
                // Numeric password keypad, while the transformation keeps the digits readable
                requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).inputType =
                    (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.transformationMethod =
                    object : PasswordTransformationMethod() {
                        // Returning the source unchanged keeps the password variation's digit
                        // keyboard without masking the typed characters.
                        override fun getTransformation(
                            source: CharSequence,
                            view: View?,
                        ): CharSequence = source
                    }
            }

            else -> {}
        }
    }

    /**
     * Only free Text answers may wrap onto several lines; every other type, such as email or IBAN,
     * is forced to one line.
     */
    private fun checkMultiline(
        textQuestion: Sub,
    ) {
        val isSingleLine = when (textQuestion.answerType) {
            (Sub.QuestionType.Text) -> false
            else -> true
        }
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).setSingleLine(isSingleLine)
    }

    /**
     * Shows a stored date answer in day/month/year form and sets up the field for typed numeric
     * dates, which DateInputMask then formats as the user types.
     */
    private fun dateTypeSetting(question: Sub) {
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).visibility = View.VISIBLE
        if (question.answer?.textAnswer?.isNotEmpty() == true) {
            val date = SimpleDateFormat("dd/MM/yyyy")
            // The stored answer uses the full timestamp pattern that saveDateType writes; a value
            // that fails to parse shows an empty field instead of throwing.
            val dateString = try {
                val currentResDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                    .parse(question.answer?.textAnswer ?: "")
                date.format(currentResDate)
            } catch (e: ParseException) {
                ""
            }
            requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setText(dateString)
            // Posting the call places the cursor at the end of the text on a later pass of the UI
            // queue, after setText has been handled.
            requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.post {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)
                    ?.setSelection(requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).length())
            }
        }
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).inputType =
            (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.transformationMethod =
            object : PasswordTransformationMethod() {
                override fun getTransformation(
                    source: CharSequence,
                    view: View?,
                ): CharSequence = source
            }
        DateInputMask(requireView().findViewById(R.id.subAnswerText)).listen()
    }

    /**
     * Turns the text field into a dropdown of the sub-question's option texts and preselects the
     * first stored answer id.
     */
    private fun dropDownTypeSettings(question: Sub) {
        requireView().findViewById<ImageView>(R.id.subDropdownArrow).visibility = View.VISIBLE
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.select_dropdown_hr_form,
            question.answerOptions?.map { it.option } ?: listOf(),
        )
        // With a threshold of 1, filtering starts after a single typed character.
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.threshold = 1
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).setAdapter(adapter)

        // Each touch toggles the popup open or closed. Returning false lets the field still handle
        // the touch itself, for focus and the cursor.
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setOnTouchListener { _, _ ->
            with(requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)) {
                if (isPopupShowing) {
                    dismissDropDown()
                } else {
                    showDropDown()
                }
                false
            }
        }

        // Only the first stored id is shown, because a dropdown holds one choice; an id with no
        // matching option gives an empty string.
        question.answer?.multipleChoiceAnswers.also { multipleChoiceAnswers ->
            if (!multipleChoiceAnswers.isNullOrEmpty()) {
                requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)
                    ?.setText(getOptionByIdOfSubQuestion(multipleChoiceAnswers[0]))
            }
        }
    }

    /**
     * Matches the typed or picked text exactly against the sub-question's option texts. Text that
     * matches no option gives -1, which saveDropDownType treats as no answer.
     */
    private fun findAnswerId(text: String): Long =
        getQuestion()?.subQuestion?.answerOptions?.filter { answerOption -> answerOption.option == text }
            ?.map { it.id }?.firstOrNull() ?: -1L

    /**
     * Maps selected parent option ids to their texts, skipping -1. For example, ids [3, 7] give
     * ["Yes", "Other"] when those are their option texts.
     */
    private fun getOptionById(selectedOption: List<Long>): ArrayList<String> {
        val option = arrayListOf<String>()
        selectedOption.forEach {
            if (it != -1L) {
                getQuestion()?.answerOptions?.first { questionItem ->
                    questionItem.id == it
                }?.option?.let { answerOption ->
                    option.add(answerOption)
                }
            }
        }
        return option
    }

    /**
     * Finds the sub-question option text for one id. It returns an empty string for -1, for an
     * unknown id, or when the lookup throws.
     */
    private fun getOptionByIdOfSubQuestion(answerOptionId: Long): String {
        var optionName = ""
        if (answerOptionId != -1L) {
            try {
                getQuestion()?.subQuestion?.answerOptions?.firstOrNull { questionItem ->
                    questionItem.id == answerOptionId
                }?.option?.let { answerOption ->
                    optionName = answerOption
                }
            } catch (_: Exception) {
            }
        }
        return optionName
    }

    /**
     * The list is laid out inside the fragment's own scrolling, so nested scrolling is turned off.
     * Fixed size tells the RecyclerView that item changes do not resize it.
     */
    private fun initRecyclerView(
        numberOfColumns: Int,
        questionOptions: RecyclerView,
        adapter: MultipleChoiceFormAdapter,
    ) {
        questionOptions.layoutManager =
            GridLayoutManager(requireContext(), numberOfColumns)
        questionOptions.adapter = adapter
        questionOptions.setHasFixedSize(true)
        questionOptions.isNestedScrollingEnabled = false
    }

    /**
     * Opens the sub-question panel over the parent layout and wires its continue button. It does
     * nothing when the question has no sub-question.
     */
    private fun loadSubQuestion() {
        getQuestion()?.subQuestion?.let { subQuestion1 ->
            subQuestion = subQuestion1
            isSubQuestionOpened = true
            isSubQuestionAvailable = true
            requireView().findViewById<ImageView>(R.id.backButtonSubQuestion).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.subQuestionLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.questionLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.subQuestionOptions).visibility = View.GONE
            requireView().findViewById<PrimaryButtonView>(R.id.subContinueBtnMulti).visibility = View.VISIBLE

            requireView().findViewById<ThemingTextViewLight>(R.id.subQuestionTitle)?.text = subQuestion1.question
            requireView().findViewById<TextView>(R.id.subQuestionDescription)?.text = subQuestion1.description
            // The arrow is hidden before setupQuestion, so that only dropDownTypeSettings can show
            // it again.
            requireView().findViewById<ImageView>(R.id.subDropdownArrow).visibility = View.GONE

            // This runs after the sub continue button is made visible, so
            // multipleChoiceTypeSetting can still hide it for multi-answer sub-questions.
            setupQuestion(subQuestion1)

            if (subQuestion1.explanation.isNullOrEmpty()) requireView().findViewById<ImageView>(R.id.subExplanationIcon).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.subExplanationIcon).setOnClickListener {
                subQuestion1.explanation?.let { it1 -> showExplanationDialog(it1, subQuestion1.imageUrl) }
            }
            // A valid sub-answer triggers the view model's save, then returns to the parent by
            // reusing the back button's handler, which also clears isSubQuestionOpened.
            requireView().findViewById<PrimaryButtonView>(R.id.subContinueBtnMulti).setOnClickListener {
                if (validateSubQuestion()) {
                    viewModel.saveQuestion()
                    requireView().findViewById<ImageView>(R.id.backButtonSubQuestion).performClick()
                }
            }
            if (subQuestion1.mandatory) {
                requireView().findViewById<ThemingTextViewLight>(R.id.subQuestionTitle)?.markedMandatory()
            }
            setQuestionTitleColorChange(requireView().findViewById<View>(R.id.subAnswerText), requireView().findViewById<TextView>(R.id.subQuestionTitle))
        }
    }

    /**
     * Builds a new sub-adapter for the sub-question's single- or multi-answer mode and replaces
     * the text field with an options grid.
     */
    private fun multipleChoiceTypeSetting(choiceQuestion: Sub) {
        subAdapter = MultipleChoiceFormAdapter(choiceQuestion.multipleAnswersAllowed ?: false)
        requireView().findViewById<RecyclerView>(R.id.subQuestionOptions).visibility = View.VISIBLE
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).visibility = View.GONE

        choiceQuestion.answerOptions?.let { it1 ->
            val numberOfColumns = if (it1.size > 4) 2 else 1
            requireView().findViewById<RecyclerView>(R.id.subQuestionOptions)
                .also { it2 -> initRecyclerView(numberOfColumns, it2, subAdapter) }
            // The stored selection is passed in before the items, following the same order as the
            // parent list in loadQuestion.
            choiceQuestion.answer?.multipleChoiceAnswers?.let {
                subAdapter.setSelectedItems(it.toMutableList())
            }
            subAdapter.setItems(it1)
        }
        choiceQuestion.multipleAnswersAllowed?.also {
            if (it) requireView().findViewById<PrimaryButtonView>(R.id.subContinueBtnMulti)?.visible(false)
            else subAdapter.setUniqueChoiceAnswer { }
        }
    }

    /**
     * Parses the field strictly as dd/MM/yyyy, so an impossible day such as 31 in a 30-day month
     * fails. A failed parse leaves a SubAnswer with no text and only the current timestamp.
     */
    private fun saveDateType(): SubAnswer {
        var subAnswer = SubAnswer(null, null, null, Date(), null, null, null)
        val df = SimpleDateFormat("dd/MM/yyyy").apply {
            isLenient = false
        }

        var dID: Date? = null
        try {
            dID = df.parse(requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).text.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A parsed date is stored in the timestamp pattern that dateTypeSetting reads back.
        if (dID != null) {
            subAnswer = SubAnswer(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(dID).toString(),
                null,
                null,
                Date(),
                null,
                null,
                null,
            )
        }
        return subAnswer
    }

    /**
     * Turns the dropdown text into a single-id answer via findAnswerId; text matching no option
     * yields an answer with no ids.
     */
    private fun saveDropDownType(): SubAnswer {
        var subAnswer = SubAnswer(null, null, null, Date(), null, null, null)
        val answerTextView = view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.text.toString()
        val id = findAnswerId(answerTextView)
        if (id != -1L) {
            subAnswer = SubAnswer(
                null,
                listOf(id),
                null,
                Date(),
                null,
                null,
                null,
            )
        }
        return subAnswer
    }

    /**
     * Copies the sub-adapter's selected ids into a new list; an empty selection gives an answer
     * with no ids.
     */
    private fun saveMultipleType(): SubAnswer {
        var subAnswer = SubAnswer(null, null, null, Date(), null, null, null)
        if (subAdapter.selectedItems.isNotEmpty()) {
            val answerOptionIds = arrayListOf<Long>().also {
                it.addAll(subAdapter.selectedItems)
            }
            subAnswer = SubAnswer(
                null,
                answerOptionIds,
                null,
                Date(),
                null,
                null,
                null,
            )
        }
        return subAnswer
    }

    /**
     * Picks the save routine by the shown sub-question's answer type; any other type, or no
     * sub-question, is saved as trimmed text.
     */
    private fun saveSubQuestion(): SubAnswer {
        return when (subQuestion?.answerType) {
            Sub.QuestionType.Date -> saveDateType()
            Sub.QuestionType.MultipleChoice -> saveMultipleType()
            Sub.QuestionType.Dropdown -> saveDropDownType()
            else -> saveTextType()
        }
    }

    private fun saveTextType(): SubAnswer {
        val text = view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.text.toString().trim()
        return SubAnswer(
            text,
            null,
            null,
            Date(),
            null,
            null,
            null,
        )
    }

    /**
     * Routes each answer type to its view setup; Dropdown and any type not listed fall to the
     * dropdown setup.
     */
    private fun setupQuestion(subQuestion: Sub) {
        when (subQuestion.answerType) {
            Sub.QuestionType.Text, Sub.QuestionType.Number, Sub.QuestionType.PhoneNumber, Sub.QuestionType.Email, Sub.QuestionType.IBAN -> textTypeSetting(
                subQuestion,
            )
            Sub.QuestionType.Date -> dateTypeSetting(subQuestion)
            Sub.QuestionType.MultipleChoice -> multipleChoiceTypeSetting(subQuestion)
            else -> dropDownTypeSettings(subQuestion)
        }
    }

    /**
     * Every failed parent validation shows the mandatory message, whatever the result was.
     */
    private fun showError() {
        requireView().findViewById<ConstraintLayout>(R.id.questionLayout)
            .setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        requireView().findViewById<TextView>(R.id.errorMessage).text =
            getString(R.string.hr_form_error_message_mandatory)
        requireView().findViewById<View>(R.id.errorMessage).visible()
    }

    /**
     * Mandatory takes precedence over dateFormat; any other failure only gets the error background
     * and leaves the message hidden.
     */
    private fun showSubError(mandatory: Boolean = false, dateFormat: Boolean = false, iban: Boolean = false, email: Boolean = false) {
        requireView().findViewById<ConstraintLayout>(R.id.subQuestionLayout)
            .setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        if (mandatory) {
            requireView().findViewById<TextView>(R.id.subErrorMessage).text =
                getString(R.string.hr_form_error_message_mandatory)
        } else if (dateFormat) {
            requireView().findViewById<TextView>(R.id.subErrorMessage).text =
                getString(R.string.hr_form_error_message_date)
        } else {
            return
        }
        requireView().findViewById<View>(R.id.subErrorMessage).visible()
    }

    /**
     * Shows a stored text answer with the cursor at its end, then applies keyboard and line
     * settings for the answer type.
     */
    private fun textTypeSetting(question: Sub) {
        requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).visibility = View.VISIBLE
        question.answer?.textAnswer?.let { answer ->
            requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setText(answer)
            requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).post {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)
                    ?.setSelection(requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).length())
            }
        }
        checkKeyboardType(question)
        checkMultiline(question)
    }

    companion object {
        /**
         * Stores the question in the fragment arguments as a parcelable under the key
         * arg_question.
         */
        fun newInstance(question: Question): MultipleChoiceFormFragment {
            return MultipleChoiceFormFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("arg_question", question)
                }
            }
        }
    }

    override fun loadQuestion() {
        getQuestion()?.let { question ->

            adapter = MultipleChoiceFormAdapter(question.multipleAnswersAllowed ?: false)

            requireView().findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text = question.question
            requireView().findViewById<TextView>(R.id.questionDescription)?.text = question.description
            requireView().findViewById<PrimaryButtonView>(R.id.subContinueBtnMulti).visibility = View.GONE

            // Going back hides the sub panel and its continue button and shows the parent again;
            // the sub-answer typed so far stays in the views.
            requireView().findViewById<ImageView>(R.id.backButtonSubQuestion).setOnClickListener {
                requireView().findViewById<ConstraintLayout>(R.id.subQuestionLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.questionLayout).visibility = View.VISIBLE
                requireView().findViewById<PrimaryButtonView>(R.id.subContinueBtnMulti).visibility = View.GONE
                isSubQuestionOpened = false
            }

            if (question.explanation.isNullOrEmpty()) requireView().findViewById<ImageView>(R.id.explanationIcon).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.explanationIcon).setOnClickListener {
                question.explanation?.let { it1 -> showExplanationDialog(it1, question.imageUrl) }
            }

            requireView().findViewById<RecyclerView>(R.id.questionOptions).visibility = View.VISIBLE
            // Starts true whenever a sub-question exists; the continue button then narrows it to
            // whether the trigger answer was chosen.
            isSubQuestionAvailable = question.subQuestion != null
            question.answerOptions?.let { it1 ->
                val numberOfColumns = if (it1.size > 4) 2 else 1
                requireView().findViewById<RecyclerView>(R.id.questionOptions).also {
                    initRecyclerView(
                        numberOfColumns,
                        it,
                        adapter
                    )
                }
                // The stored selection is applied before the items are set, so the first binding
                // can show it.
                question.answer?.multipleChoiceAnswers?.let { adapter.setSelectedItems(it.toMutableList()) }
                adapter.setItems(it1)
            }

            requireView().findViewById<PrimaryButtonView>(R.id.continueButton)?.visible(true)
            requireView().findViewById<PrimaryButtonView>(R.id.continueButton)?.setOnClickListener {
                // Open the sub question when the selected options contain its trigger answer
                question.subQuestion?.let { _ ->
                    val selectedItems = adapter.selectedItems
                    var selectedAnswer = ""
                    // The option texts are joined in list form, such as "[Yes, Other]". The
                    // contains check then looks for the string form of the trigger answer anywhere
                    // in that text.
                    if (!selectedItems.isNullOrEmpty()) selectedAnswer = getOptionById(selectedItems).toString()
                    if (selectedAnswer.contains(question.subAnswer.toString())) {
                        isSubQuestionAvailable = true
                        loadSubQuestion()
                        return@setOnClickListener
                    }
                }
                // Without the trigger, saveQuestion stores only the parent answer.
                isSubQuestionAvailable = false
                viewModel.saveQuestion()
            }
            // A multi-answer question hides the parent continue button; a single-answer question
            // passes an empty callback to setUniqueChoiceAnswer.
            question.multipleAnswersAllowed?.also {
                if (it) requireView().findViewById<PrimaryButtonView>(R.id.continueButton)?.visible(false)
                else adapter.setUniqueChoiceAnswer { }
            }

            if (question.mandatory) {
                requireView().findViewById<ThemingTextViewLight>(R.id.questionTitle)?.markedMandatory()
            }
        }
    }

    /**
     * Always rebuilds the parent answer from the adapter's selected ids. When
     * isSubQuestionAvailable is set, it also saves the sub-question from its current views and
     * attaches that answer to the question's sub-question before passing both to the view model.
     */
    override fun saveQuestion() {
        if (!isSubQuestionAvailable) {
            val answerOptionIds = arrayListOf<Long>().also {
                it.addAll(adapter.selectedItems)
            }

            val answer = Answer(
                null,
                answerOptionIds,
                null,
                Date(),
                null,
                null,
                null,
            )

            getQuestion()?.let {
                it.answer = answer
                viewModel.saveQuestion(it)
            }
        } else {
            val answerOptionIds = arrayListOf<Long>()

            val subAnswer = saveSubQuestion()
            answerOptionIds.addAll(adapter.selectedItems)

            val answer = Answer(
                null,
                answerOptionIds,
                null,
                Date(),
                null,
                null,
                null,
            )

            getQuestion()?.let {
                it.answer = answer
                it.subQuestion?.answer = subAnswer
                viewModel.saveQuestion(it)
            }
        }
    }

    /**
     * Returns false at once when there is no question. Otherwise it checks the parent selection
     * with the shared validator and restores the normal background when the result is Valid.
     */
    override fun validateQuestion(): Boolean {
        val question = getQuestion() ?: return false
        return when (
            validateHrFormQuestion(
                question = question,
                multipleChoiceSelectedItems = adapter.selectedItems,
            )
        ) {
            HrFormValidationResult.Valid -> {
                requireView().findViewById<ConstraintLayout>(R.id.questionLayout)
                    .setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
                true
            }

            HrFormValidationResult.Mandatory,
            HrFormValidationResult.InvalidDate,
            HrFormValidationResult.InvalidIBAN,
            HrFormValidationResult.InvalidEmail,
            HrFormValidationResult.InvalidDropdown,
            HrFormValidationResult.InvalidFile,
            -> {
                showError()
                false
            }
        }
    }

    fun validateSubQuestion(): Boolean {
        // A missing sub-question gives a null result, which takes the error path below.
        val subQuestion = getQuestion()?.subQuestion
        val validationResult = subQuestion?.let {
            // The text field is read even for multiple-choice sub-questions, so the validator
            // receives both the text and the sub-adapter's selection.
            val subAnswerText = requireView().findViewById<AutoCompleteTextView>(R.id.subAnswerText).text.toString().trim()
            validateHrFormQuestion(
                question = it,
                answer = subAnswerText,
                multipleChoiceSelectedItems = subAdapter.selectedItems,
                answerOptions = it.answerOptions,
            )
        }

        return when (validationResult) {
            HrFormValidationResult.Valid -> {
                requireView().findViewById<ConstraintLayout>(R.id.subQuestionLayout)
                    .setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
                true
            }
            HrFormValidationResult.Mandatory,
            HrFormValidationResult.InvalidDate,
            HrFormValidationResult.InvalidIBAN,
            HrFormValidationResult.InvalidEmail,
            HrFormValidationResult.InvalidDropdown,
            HrFormValidationResult.InvalidFile,
            null,
            -> {
                showSubError(
                    mandatory = validationResult == HrFormValidationResult.Mandatory,
                    dateFormat = validationResult == HrFormValidationResult.InvalidDate,
                    iban = validationResult == HrFormValidationResult.InvalidIBAN,
                    email = validationResult == HrFormValidationResult.InvalidEmail,
                )
                false
            }
        }
    }

    /**
     * Resets the flag from the question each time the page becomes visible, so a sub-question
     * counts as available again until the continue button rules it out.
     */
    override fun fragmentIsVisible() {
        getQuestion()?.let {
            isSubQuestionAvailable = it.subQuestion != null
        }
    }

    override fun updateCategory() {
        getQuestion()?.let {
            viewModel.updateCategory(categoryId = it.categoryId)
        }
    }

    /**
     * If a sub-question exists but is not open, this simulates the continue tap, which either
     * opens the sub-question or saves. It then returns false so the caller does not move on. An
     * open sub-question is closed first, and the method returns true.
     */
    override fun parentQuestionValidate(): Boolean {
        if (isSubQuestionAvailable && !isSubQuestionOpened) {
            view?.findViewById<PrimaryButtonView>(R.id.continueButton)?.performClick()
            return false
        }
        if (isSubQuestionOpened) {
            requireView().findViewById<ImageView>(R.id.backButtonSubQuestion).performClick()
        }
        return true
    }

    /**
     * An open sub-question is closed through the back button and the caller is told to stop;
     * otherwise it may proceed.
     */
    override fun subQuestionValidate(): Boolean {
        if (isSubQuestionOpened) {
            requireView().findViewById<ImageView>(R.id.backButtonSubQuestion).performClick()
            return false
        }
        return true
    }

    /**
     * Builds a dialog with the explanation text and an optional image. The image and its card are
     * hidden when the URL is null or empty.
     */
    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        val builder = AlertDialog.Builder(requireActivity())
        val dialogView =
            LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_explanation_question, null)
        val closeButton = dialogView.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationText = dialogView.findViewById<TextView>(R.id.explanationText)
        val explanationImage = dialogView.findViewById<ImageView>(R.id.imageExplanation)
        val imageCard = dialogView.findViewById<FrameLayout>(com.taltaza.io.roland.R.id.cardImage)
        builder.setView(dialogView)
        val alertDialog = builder.create()

        explanationText.text = explanation
        if (imageUrl.isNullOrEmpty()) {
            explanationImage.visibility = View.GONE
            imageCard.visibility = View.GONE
        } else {
            // The DATA strategy caches the downloaded source data on disk, and fitCenter scales
            // the image to fit within the view.
            Glide.with(this)
                .load(imageUrl)
                .apply(
                    RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .fitCenter(),
                )
                .into(explanationImage)
        }

        closeButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }
}
