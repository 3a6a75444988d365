/*
 * Renders a dropdown question of an HR form and, when the chosen answer matches a trigger, swaps
 * to an inline sub-question that can be text-like, date, multiple choice or dropdown. loadQuestion
 * wires the parent AutoCompleteTextView and continue button. Continue either calls
 * loadSubQuestion, which hides the parent layout and routes through setupQuestion to a per-type
 * setup, or saves at once. isSubQuestionAvailable and isSubQuestionOpened are the shared state
 * that parentQuestionValidate, subQuestionValidate and saveQuestion read to decide whether to
 * open, close or save. saveQuestion maps the parent text to an option id and, when a sub-question
 * applies, adds a SubAnswer built by saveSubQuestion for the type held in subQuestion. Views are
 * looked up by id on every use, often with !!, so these methods must run only while the fragment's
 * view exists.
 */
package com.taltaza.io.views.fragments.hrform

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.AnswerOption
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Sub
import com.taltaza.io.data.db.models.hr_form.SubAnswer
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.visible
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextViewLight
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DropdownFormFragment : BaseFormQuestionFragment() {

    override fun getLayoutId() = R.layout.fragment_form_dropdown
    private var adapter: MultipleChoiceFormAdapter? = null
    /**
     * Created only by multipleChoiceTypeSetting. initRecyclerView and saveMultipleType read it,
     * and they throw if it was never assigned. Both are reached only after a multiple-choice
     * sub-question has been set up.
     */
    private lateinit var subAdapter: MultipleChoiceFormAdapter
    /**
     * True while the parent question has a sub-question that may still need answering.
     * saveQuestion uses it to choose between saving the parent alone or the parent plus a
     * sub-answer.
     */
    var isSubQuestionAvailable: Boolean = false
    /**
     * True while the sub-question layout is on screen; the back button handler set in loadQuestion
     * resets it to false.
     */
    var isSubQuestionOpened: Boolean = false
    /**
     * Set by loadSubQuestion and read by saveSubQuestion to pick the save path by answer type;
     * while null, saveSubQuestion saves text.
     */
    private var subQuestion: Sub? = null
    /**
     * Parent answer text captured when the sub-question opens. saveQuestion maps it back to an
     * option id instead of rereading the field.
     */
    var firstAnswer: String = ""


    /**
     * Only Number and PhoneNumber change the keyboard. For other types nothing here resets the
     * input type, so the shared field keeps whatever an earlier setup gave it.
     */
    private fun checkKeyboardType(textQuestion: Sub) {
        if (textQuestion.answerType == Sub.QuestionType.Number || textQuestion.answerType ==
            Sub.QuestionType.PhoneNumber
        ) {
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!
                .setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            // Keeps the numeric password keyboard but shows the typed characters as they are
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.transformationMethod =
                object :
                    PasswordTransformationMethod() {
                    override fun getTransformation(
                        source: CharSequence,
                        view: View?,
                    ): CharSequence {
                        return source
                    }
                }
        }
    }


    /**
     * Text answers may wrap over several lines; every other type is forced to a single line.
     */
    private fun checkMultiline(textQuestion: Sub) {
        when (textQuestion.answerType) {
            Sub.QuestionType.Text -> {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.isSingleLine = false
            }

            else -> {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.isSingleLine = true
            }
        }
    }


    /**
     * Shows a stored answer, kept in the format saveDateType writes, as day/month/year. It then
     * sets up numeric entry and attaches the date mask; the keyboard and mask are applied even
     * when no answer is stored.
     */
    private fun dateTypeSetting(question: Sub) {
        if (!question.answer?.textAnswer.isNullOrEmpty()) {
            val textQuestionDate = "dd/MM/yyyy"
            val sdf = SimpleDateFormat(textQuestionDate)
            val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
            // A stored value that does not parse clears the field rather than showing the raw
            // text.
            val formattedDate = try {
                sdf.format(sdf2.parse(question.answer?.textAnswer))
            } catch (e: ParseException) {
                ""
            }
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setText(formattedDate)
            // The cursor move is posted so it runs on a later pass of the main thread's queue,
            // after the text change, leaving the caret at the end of the restored date.
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.post {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)
                    ?.setSelection(view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.length())
            }
        }
        view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!
            .inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Keeps the numeric password keyboard but shows the typed characters as they are
        view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.transformationMethod =
            object :
                PasswordTransformationMethod() {
                override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
                    return source!!
                }
            }

        val editText: EditText = view?.findViewById(R.id.subAnswerText)!!
        val dateMask = DateInputMask(editText)
        dateMask.listen()
    }


    /**
     * Makes the sub answer field act as a dropdown over the sub-question's option texts and
     * restores its first stored choice.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun dropDownTypeSettings(question: Sub) {

        // loadSubQuestion hides this arrow before calling setupQuestion, so only sub-questions
        // that take this dropdown branch show it.
        view?.findViewById<ImageView>(R.id.subDropdownArrow)?.visibility = View.VISIBLE
        val options = question.answerOptions?.map { it.option } ?: listOf()
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.select_dropdown_hr_form,
            options,
        )
        // A threshold of 1 shows filtered suggestions after a single typed character.
        view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.threshold = 1
        view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setAdapter(adapter)

        // Toggles the popup on touch. Returning false lets the arrow's usual touch handling
        // continue.
        view?.findViewById<ImageView>(R.id.subDropdownArrow)?.setOnTouchListener { _, _ ->
            if (view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.isPopupShowing) {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.dismissDropDown()
            } else {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.showDropDown()
            }
            false
        }

        // Only the first stored choice id is shown; an id with no matching option leaves the field
        // empty.
        question.answer?.let { answer ->
            answer.multipleChoiceAnswers?.let { choices ->
                if (choices.isNotEmpty()) {
                    val option = getSubOptionById(choices[0])
                    view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setText(option)
                }
            }
        }
    }


    /**
     * Matches the parent question's option text exactly. With duplicate texts the first option's
     * id wins, and no match or no question gives -1.
     */
    private fun findAnswerId(text: String?): Long {
        val list = question?.answerOptions?.filter { it.option == text }
        return if (list.isNullOrEmpty()) -1 else list[0].id
    }


    /**
     * Same exact-text match as findAnswerId, but over the sub-question's options.
     */
    private fun findAnswerIdSubQuestion(text: String?): Long {
        val list = question?.subQuestion?.answerOptions?.filter { it.option == text }
        return if (list.isNullOrEmpty()) -1 else list[0].id
    }


    /**
     * -1 is the no-match id produced by findAnswerId, so it maps straight to an empty string.
     */
    private fun getOptionById(answerOptionId: Long): String {
        return if (answerOptionId != -1L && question?.answerOptions != null) {
            // A stored id that no longer matches any option in answerOptions yields an empty
            // string.
            question?.answerOptions?.firstOrNull { it.id == answerOptionId }?.option ?: ""
        } else {
            ""
        }
    }


    /**
     * Sub-question counterpart of getOptionById, used by dropDownTypeSettings to restore a
     * dropdown sub-answer.
     */
    private fun getSubOptionById(answerOptionId: Long): String {
        return if (answerOptionId != -1L && question?.subQuestion?.answerOptions != null) {
            question?.subQuestion?.answerOptions?.firstOrNull { it.id == answerOptionId }?.option ?: ""
        } else {
            ""
        }
    }


    /**
     * Reads subAdapter, so callers must assign it first, as multipleChoiceTypeSetting does.
     */
    private fun initRecyclerView(numberOfColumns: Int) {
        val layoutManager =
            GridLayoutManager(requireContext(), numberOfColumns)
        view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.setLayoutManager(layoutManager)
        view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.setAdapter(subAdapter)
        view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.setHasFixedSize(true)
        // Nested scrolling is turned off so the grid does not scroll separately from its enclosing
        // scroll container.
        view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.isNestedScrollingEnabled = false
    }


    /**
     * Does nothing when the parent question has no sub-question. Otherwise it swaps the parent
     * layout for the sub-question layout and builds the input for the sub-question's type.
     */
    private fun loadSubQuestion() {
        question?.subQuestion?.let { subQuestion ->
            this.subQuestion = subQuestion
            isSubQuestionAvailable = true
            isSubQuestionOpened = true
            view?.findViewById<ConstraintLayout>(R.id.subQuestionLayout)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(R.id.questionLayout)?.visibility = View.GONE
            // The options grid starts hidden; only multipleChoiceTypeSetting shows it again.
            view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.visibility = View.GONE
            view?.findViewById<PrimaryButtonView>(R.id.subContinueBtnDropDown)?.visibility =
                View.VISIBLE
            view?.findViewById<PrimaryButtonView>(R.id.continueBtnDropDown)?.visibility =
                View.GONE
            view?.findViewById<ThemingTextViewLight>(R.id.subQuestionTitle)?.text =
                subQuestion.question
            view?.findViewById<TextView>(R.id.subQuestionDescription)?.text =
                subQuestion.description
            view?.findViewById<ImageView>(R.id.subDropdownArrow)?.visibility = View.GONE
            setupQuestion(subQuestion)
            // The icon is hidden only when there is no explanation; nothing in this method makes
            // it visible again.
            if (subQuestion.explanation.isNullOrEmpty()) {
                view?.findViewById<ImageView>(R.id.subExplanationIcon)?.visibility =
                    View.GONE
            }
            view?.findViewById<ImageView>(R.id.subExplanationIcon)?.setOnClickListener {
                subQuestion.explanation?.let { it1 ->
                    showExplanationDialog(
                        it1,
                        imageUrl = subQuestion.imageUrl,
                    )
                }
            }

            setQuestionTitleColorChange(
                questionView = view?.findViewById(R.id.subAnswerText)!!,
                questionTitleView = view?.findViewById(R.id.subQuestionTitle)!!,
            )

            // Saves through the view model, then reuses the back button handler set in
            // loadQuestion to return to the parent layout and clear isSubQuestionOpened.
            view?.findViewById<PrimaryButtonView>(R.id.subContinueBtnDropDown)!!.setOnClickListener {
                viewModel.saveQuestion()
                view?.findViewById<ImageView>(R.id.backButtonSubQuestion)?.performClick()
            }
        }
    }


    private fun multipleChoiceTypeSetting(choiceQuestion: Sub) {
        // A null multipleAnswersAllowed is treated as single choice by the adapter.
        subAdapter = MultipleChoiceFormAdapter(
            choiceQuestion.multipleAnswersAllowed ?: false,
        )
        view?.findViewById<RecyclerView>(R.id.subQuestionOptions)?.visibility = View.VISIBLE
        view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.visibility = View.GONE
        // More than four options use two columns: 5 options give 2 columns, 4 give 1. With no
        // options list, the grid gets no layout manager and no items.
        choiceQuestion.answerOptions?.let { answerOptions ->
            val columnCount = if (answerOptions.size > 4) 2 else 1
            initRecyclerView(columnCount)
            // Stored selections are handed to the adapter before the items are set.
            choiceQuestion.answer?.multipleChoiceAnswers?.let { multipleAnswers ->
                subAdapter.setSelectedItems(multipleAnswers.toMutableList())
            }
            subAdapter.setItems(answerOptions)
        }
        // When multipleAnswersAllowed is null, neither branch runs. A single-choice question
        // registers an empty callback, so a pick triggers nothing beyond the adapter's own
        // handling.
        choiceQuestion.multipleAnswersAllowed?.let {
            if (it) {
                view?.findViewById<PrimaryButtonView>(R.id.subContinueBtnDropDown)?.visible(false)
            } else {
                subAdapter.setUniqueChoiceAnswer {
                }
            }
        }
    }


    /**
     * Parses the typed day/month/year strictly. Non-lenient parsing rejects a month of 13 instead
     * of rolling it into the next year. Any failure returns an answer with only the save time and
     * no textAnswer.
     */
    @SuppressLint("SimpleDateFormat")
    private fun saveDateType(): SubAnswer {
        // dateAnswer always holds the moment of saving, not the entered date.
        var answer = SubAnswer(
            dateAnswer = Date(),
        )
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy")
        dateFormatter.isLenient = false
        var finalDate: Date? = null
        try {
            finalDate = dateFormatter.parse(view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.text.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finalDate?.let {
            // Same pattern dateTypeSetting parses, so a saved value can be shown again in the
            // field.
            val desiredFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
            val convertedDate = SimpleDateFormat(desiredFormat, Locale.ENGLISH).format(it)
            answer = SubAnswer(
                dateAnswer = Date(),
                textAnswer = convertedDate,
            )
        }
        return answer
    }


    /**
     * Stores the matched option id only when the typed text equals an option exactly. Free text
     * that matches nothing saves an answer with no choices.
     */
    private fun saveDropDownType(): SubAnswer {
        var answer = SubAnswer(
            dateAnswer = Date(),
        )
        val answerId = findAnswerIdSubQuestion(view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.text.toString())
        if (answerId != -1L) {
            answer = SubAnswer(
                dateAnswer = Date(),
                multipleChoiceAnswers = listOf(answerId),
            )
        }
        return answer
    }


    /**
     * Copies the adapter's selected ids into a fresh list. With nothing selected, only the save
     * time is stored.
     */
    private fun saveMultipleType(): SubAnswer {
        var answer = SubAnswer(
            dateAnswer = Date(),
        )
        if (subAdapter.getSelectedItems().isNotEmpty()) {
            val answerSetList: MutableList<Long> = mutableListOf()
            answerSetList.addAll(subAdapter.getSelectedItems())
            answer = SubAnswer(
                dateAnswer = Date(),
                multipleChoiceAnswers = answerSetList,
            )
        }
        return answer
    }


    /**
     * Date, MultipleChoice and Dropdown each have their own saver. Every other type, and a null
     * subQuestion, is saved as trimmed text.
     */
    private fun saveSubQuestion(): SubAnswer {
        return when (subQuestion?.answerType) {
            Sub.QuestionType.Date -> {
                saveDateType()
            }

            Sub.QuestionType.MultipleChoice -> {
                saveMultipleType()
            }

            Sub.QuestionType.Dropdown -> {
                saveDropDownType()
            }

            else -> {
                saveTextType()
            }
        }
    }


    /**
     * Leading and trailing whitespace is trimmed; an empty field saves an empty string.
     */
    private fun saveTextType(): SubAnswer {
        val text = view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.text.toString().trim()
        return SubAnswer(
            textAnswer = text,
            dateAnswer = Date(),
        )
    }


    /**
     * The five text-like types share one setup. Any type not listed here, including Dropdown, gets
     * the dropdown setup.
     */
    private fun setupQuestion(subQuestion: Sub) {
        when (subQuestion.answerType) {
            Sub.QuestionType.Text, Sub.QuestionType.Number, Sub.QuestionType.PhoneNumber, Sub.QuestionType.Email, Sub.QuestionType.IBAN -> {
                textTypeSetting(subQuestion)
            }

            Sub.QuestionType.Date -> {
                dateTypeSetting(subQuestion)
            }

            Sub.QuestionType.MultipleChoice -> {
                multipleChoiceTypeSetting(subQuestion)
            }

            else -> {
                dropDownTypeSettings(subQuestion)
            }
        }
    }


    /**
     * Restores the parent question's normal title colour and background and hides the error text;
     * the sub-question views are left as they are.
     */
    private fun showCorrect() {
        view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.black70))
        view?.findViewById<ConstraintLayout>(R.id.questionLayout)!!.setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
        view?.findViewById<View>(R.id.errorMessage)!!.gone()
    }


    /**
     * The mandatory message takes priority when both flags are true. With both false, only the
     * error background is set and the message view keeps its previous text and visibility.
     */
    private fun showError(
        mandatoryError: Boolean,
        dropdownError: Boolean,
    ) {
        view?.findViewById<ConstraintLayout>(R.id.questionLayout)!!.setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        if (mandatoryError) {
            view?.findViewById<TextView>(R.id.errorMessage)
                ?.setText(getString(R.string.hr_form_error_message_mandatory))
            view?.findViewById<TextView>(R.id.errorMessage)?.visible()
        } else if (dropdownError) {
            view?.findViewById<TextView>(R.id.errorMessage)
                ?.setText(getString(R.string.hr_form_error_message_dropdown))
            view?.findViewById<TextView>(R.id.errorMessage)?.visible()
        }
    }


    /**
     * Restores the saved text with the caret moved to the end, then applies the keyboard and line
     * settings for the type.
     */
    private fun textTypeSetting(question: Sub) {
        question.answer?.textAnswer?.let { answer ->
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.setText(answer)
            view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)?.post(Runnable {
                view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)
                    ?.setSelection(view?.findViewById<AutoCompleteTextView>(R.id.subAnswerText)!!.length())
            })
        }
        checkKeyboardType(question)
        checkMultiline(question)
    }

    companion object {
        /**
         * Stores the question as a Parcelable argument under arg_question; fragment arguments are
         * kept by the framework when the fragment is recreated.
         */
        fun newInstance(question: Question): DropdownFormFragment {
            val fragment = DropdownFormFragment()
            val args = Bundle()
            args.putParcelable("arg_question", question)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Refreshes only the availability flag from whether a sub-question exists; isSubQuestionOpened
     * is left as it was.
     */
    override fun fragmentIsVisible() {
        question?.let { question ->
            isSubQuestionAvailable = question.subQuestion != null
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun loadQuestion() {
        // Starts on the parent layout with the sub-question hidden, whatever was showing before.
        question?.let { question ->
            view?.findViewById<ConstraintLayout>(R.id.subQuestionLayout)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout>(R.id.questionLayout)?.visibility = View.VISIBLE
            view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text = question.question
            view?.findViewById<TextView>(R.id.questionDescription)?.text = question.description
            val options = question.answerOptions?.map { it.option } ?: listOf()
            val adapter = ArrayAdapter(
                requireContext(),
                R.layout.select_dropdown_hr_form, options,
            )
            view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.threshold = 1
            view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.setAdapter(adapter)
            view?.findViewById<PrimaryButtonView>(R.id.subContinueBtnDropDown)?.visibility = View.GONE
            view?.findViewById<PrimaryButtonView>(R.id.continueBtnDropDown)?.visibility = View.VISIBLE
            // loadSubQuestion, parentQuestionValidate and subQuestionValidate trigger this handler
            // through performClick. It must therefore be set here before they run.
            view?.findViewById<ImageView>(R.id.backButtonSubQuestion)!!.setOnClickListener {
                view?.findViewById<ConstraintLayout>(R.id.subQuestionLayout)?.visibility =
                    View.GONE
                view?.findViewById<ConstraintLayout>(R.id.questionLayout)?.visibility =
                    View.VISIBLE
                view?.findViewById<PrimaryButtonView>(R.id.subContinueBtnDropDown)?.visibility =
                    View.GONE
                view?.findViewById<PrimaryButtonView>(R.id.continueBtnDropDown)?.visibility =
                    View.VISIBLE
                isSubQuestionOpened = false
            }
            isSubQuestionAvailable = question.subQuestion != null
            // Opens the sub-question only when the parent text contains the subAnswer trigger as a
            // substring, so a trigger of "Yes" also matches "Yes, partly". Otherwise it clears the
            // availability flag and saves at once.
            view?.findViewById<PrimaryButtonView>(R.id.continueBtnDropDown)!!.setOnClickListener {
                question.subQuestion?.let { subQuestion ->
                    if (view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.text.toString().contains(question.subAnswer.toString())) {
                        // Captured before loadSubQuestion swaps layouts, for saveQuestion to use.
                        firstAnswer = view?.findViewById<AutoCompleteTextView>(R.id.answerText)!!.text.toString()
                        isSubQuestionAvailable = true
                        isSubQuestionOpened = true
                        loadSubQuestion()
                        return@setOnClickListener
                    }
                }
                isSubQuestionAvailable = false
                viewModel.saveQuestion()
            }
            if (question.explanation.isNullOrEmpty()) {
                view?.findViewById<ImageView>(R.id.explanationIcon)?.visibility =
                    View.GONE
            }
            view?.findViewById<ImageView>(R.id.explanationIcon)?.setOnClickListener {
                question.explanation?.let { it1 ->
                    showExplanationDialog(
                        it1,
                        imageUrl = question.imageUrl,
                    )
                }
            }

            // The arrow and the field both toggle the popup on touch. Returning false keeps each
            // view's normal touch handling, such as focus and cursor placement.
            view?.findViewById<ImageView>(R.id.dropdownArrow)?.setOnTouchListener { _, _ ->
                if (view?.findViewById<AutoCompleteTextView>(R.id.answerText)!!.isPopupShowing) {
                    view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.dismissDropDown()
                } else {
                    view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.showDropDown()
                }
                false
            }

            view?.findViewById<AutoCompleteTextView>(R.id.answerText)
                ?.setOnTouchListener { _, _ ->
                    if (view?.findViewById<AutoCompleteTextView>(R.id.answerText)!!.isPopupShowing) {
                        view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.dismissDropDown()
                    } else {
                        view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.showDropDown()
                    }
                    false
                }

            setQuestionTitleColorChange(
                questionView = view?.findViewById(R.id.answerText)!!,
                questionTitleView = view?.findViewById(R.id.questionTitle)!!,
            )

            if (question.mandatory) {
                view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.markedMandatory()
            }

            // Shows only the first stored choice; getOptionById turns an unknown id into an empty
            // field.
            question.answer?.let { answer ->
                answer.multipleChoiceAnswers?.let { choices ->
                    if (choices.isNotEmpty()) {
                        val option = getOptionById(choices[0])
                        view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.setText(option)
                    }
                }
            }
        }
    }

    /**
     * If a sub-question exists but is not open, it clicks continue and returns false. That click
     * may save instead of opening when the answer lacks the trigger. If a sub-question is open, it
     * closes it and returns true; otherwise it returns true.
     */
    override fun parentQuestionValidate(): Boolean {
        if (isSubQuestionAvailable && !isSubQuestionOpened) {
            view?.findViewById<PrimaryButtonView>(R.id.continueBtnDropDown)?.performClick()
            return false
        } else if (isSubQuestionOpened) {
            view?.findViewById<ImageView>(R.id.backButtonSubQuestion)!!.performClick()
            return true
        } else {
            return true
        }
    }

    override fun saveQuestion() {
        // Text with no matching option yields -1, which is still saved as the single choice.
        val answerId = findAnswerId(view?.findViewById<AutoCompleteTextView>(R.id.answerText)?.text.toString())
        if (!isSubQuestionAvailable) {
            val answer = Answer(
                dateAnswer = Date(),
                multipleChoiceAnswers = listOf(answerId),
            )
            question?.let {
                it.answer = answer
                viewModel.saveQuestion(it)
            }
        } else {
            // Uses firstAnswer, captured when the sub-question opened, rather than the field's
            // current text.
            val subAnswer = saveSubQuestion()
            val answerId = findAnswerId(firstAnswer)
            val answer = Answer(
                dateAnswer = Date(),
                multipleChoiceAnswers = listOf(answerId),
            )
            question?.let {
                it.answer = answer
                // Both answers are set on the same question object before a single save call.
                it.subQuestion?.answer = subAnswer
                viewModel.saveQuestion(it)
            }
        }
    }

    /**
     * Without an activity the dialog is null and every step below is skipped.
     */
    override fun showExplanationDialog(
        explanation: String,
        imageUrl: String?,
    ) {
        val dialog = activity?.let { Dialog(it, R.style.TransparentDialogStyle) }
        dialog?.setContentView(R.layout.dialog_explanation_question)
        val closeButton = dialog?.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationText = dialog?.findViewById<TextView>(R.id.explanationText)
        val imageExplanation = dialog?.findViewById<ImageView>(R.id.imageExplanation)
        val cardImage = dialog?.findViewById<CardView>(com.taltaza.io.roland.R.id.cardImage)
        explanationText?.text = explanation
        // Without an image URL, both the image and its card are hidden and the dialog shows text
        // only.
        if (imageUrl.isNullOrEmpty()) {
            imageExplanation?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else {
            imageExplanation?.let {
                // Glide.with(this) ties the load to the fragment's lifecycle;
                // DiskCacheStrategy.ALL caches both the source and the decoded image on disk.
                Glide.with(this)
                    .load(imageUrl)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL),
                    )
                    .into(it)
            }
        }
        closeButton?.setOnClickListener {
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * An open sub-question is closed and false is returned; otherwise true. For an open
     * sub-question this is the opposite of what parentQuestionValidate returns.
     */
    override fun subQuestionValidate(): Boolean {
        if (isSubQuestionOpened) {
            view?.findViewById<ImageView>(R.id.backButtonSubQuestion)?.performClick()
            return false
        } else {
            return true
        }
    }

    /**
     * Forwards the question's category id; without a question nothing happens.
     */
    override fun updateCategory() {
        question?.let {
            viewModel.updateCategory(it.categoryId)
        }
    }

    /**
     * Validates the parent field only; sub-question input is not checked here. A missing question
     * counts as invalid.
     */
    override fun validateQuestion(): Boolean {
        val question = question ?: return false

        return when (
            validateHrFormQuestion(question,
                answer = view?.findViewById<AutoCompleteTextView>(R.id.answerText)!!.text.toString(),
                answerOptions = question.answerOptions,
            )
        ) {
            HrFormValidationResult.Valid -> {
                showCorrect()
                true
            }

            HrFormValidationResult.Mandatory -> {
                showError(mandatoryError = true, dropdownError = false)
                false
            }

            HrFormValidationResult.InvalidDropdown -> {
                showError(mandatoryError = false, dropdownError = true)
                false
            }

            else -> {
                // Any other result shows the error background without changing the message text.
                showError(mandatoryError = false, dropdownError = false)
                false
            }
        }
    }
}
