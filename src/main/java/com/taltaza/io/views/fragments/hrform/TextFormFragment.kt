/*
 * Shows a single free-text HR form question. It fills the title, description, explanation icon and
 * any saved answer into the layout, then picks a numeric or multi-line keyboard based on the
 * answer type. Saving is handed to the shared view model, either through the continue button or
 * the keyboard's send action. Validation trims the typed text, checks it with
 * validateHrFormQuestion, and shows either an error frame with a message or the neutral frame.
 * Several lookups use view!!, so loadQuestion, fragmentIsVisible and validateQuestion throw if the
 * fragment's view has not been created.
 */
package com.taltaza.io.views.fragments.hrform

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.showKeyboard
import com.taltaza.io.extensions.visible
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextViewLight

import java.util.Date

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.Glide

class TextFormFragment : BaseFormQuestionFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_form_text

    companion object {
        /**
         * Puts the question into the arguments bundle under the key "arg_question" with
         * putParcelable, so Question has to be Parcelable.
         */
        fun newInstance(question: Question): TextFormFragment {
            val fragment = TextFormFragment()
            val args = Bundle()
            args.putParcelable("arg_question", question)
            fragment.arguments = args
            return fragment
        }
    }

    override fun loadQuestion() {
        question?.apply {
            view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.text = this.question
            view?.findViewById<TextView>(R.id.questionDescription)?.text = this.description
            // Both null and "" hide the icon. The click listener is still attached below, but it
            // does nothing when explanation is null.
            if (explanation.isNullOrEmpty()) {
                view?.findViewById<ImageView>(R.id.explanationIcon)?.visibility = View.GONE
            }
            view?.findViewById<ImageView>(R.id.explanationIcon)?.setOnClickListener {
                this.explanation?.let { showExplanationDialog(it, this.imageUrl) }
            }

            // Puts a previously stored text answer back into the field, so returning to a question
            // keeps what was typed before.
            answer?.textAnswer?.let {
                view?.findViewById<EditText>(R.id.answerText)?.setText(it)
            }

            if (this.mandatory) {
                view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.markedMandatory()
            }

            checkKeyboardType(this)

            checkMultiline(this)
        }.also {
            // This runs through also even when question is null. The view!! lookups then throw if
            // the view has not been created yet.
            setQuestionTitleColorChange(view!!.findViewById(R.id.answerText), view!!.findViewById(R.id.questionTitle))
        }

        view?.findViewById<PrimaryButtonView>(R.id.continueButton)?.setOnClickListener {
            viewModel.saveQuestion()
        }

        // The send action saves the same way as the continue button. Returning true consumes that
        // action, and every other action returns false so the default handling runs.
        view?.findViewById<EditText>(R.id.answerText)?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                viewModel.saveQuestion()
                true
            } else {
                false
            }
        }
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // The dialog is only built while the fragment has an activity. Without one, dialog is null
        // and each later call on it is skipped by the safe calls.
        val dialog = activity?.let { Dialog(it, R.style.TransparentDialogStyle) }
        dialog?.setContentView(R.layout.dialog_explanation_question)
        val close = dialog?.findViewById<ImageView>(com.taltaza.io.roland.R.id.closeButtonDialog)
        val explanationText = dialog?.findViewById<TextView>(R.id.explanationText)
        val imageExplanation = dialog?.findViewById<ImageView>(R.id.imageExplanation)
        val cardImage = dialog?.findViewById<CardView>(com.taltaza.io.roland.R.id.cardImage)
        explanationText?.text = explanation
        // When the URL is null or empty, both the image and its card are hidden. Otherwise Glide
        // loads the image with the DATA disk cache strategy, which caches the source data, and
        // scales it with fitCenter.
        if (imageUrl.isNullOrEmpty()) {
            imageExplanation?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else if (imageExplanation != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .apply(
                            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                                    .fitCenter())
                    .into(imageExplanation)
        }

        close?.setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.show()
    }

    private fun checkKeyboardType(textQuestion: Question) {
        // Number and PhoneNumber both get the same numeric password input type, so phone numbers
        // use the digit keypad too.
        if (textQuestion.answerType == Question.QuestionType.Number ||
            textQuestion.answerType == Question.QuestionType.PhoneNumber) {
            view!!.findViewById<EditText>(R.id.answerText).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Number-password keyboard, but the entered digits stay visible
            view?.findViewById<EditText>(R.id.answerText)?.transformationMethod = object : PasswordTransformationMethod() {
                // Returns the source unchanged, so nothing is masked. The !! throws if the
                // framework passes null.
                override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
                    return source!!
                }
            }
        }
    }

    private fun checkMultiline(textQuestion: Question) {
        // Only Text answers may wrap over several lines. Every other type, including Number and
        // PhoneNumber, is kept to a single line.
        if (textQuestion.answerType == Question.QuestionType.Text) {
            view?.findViewById<EditText>(R.id.answerText)?.isSingleLine = false
        } else {
            view?.findViewById<EditText>(R.id.answerText)?.isSingleLine = true
        }
    }

    override fun fragmentIsVisible() {
        view?.findViewById<EditText>(R.id.answerText)?.requestFocus()
        // Focus is requested before the keyboard is shown, so the keyboard attaches to the answer
        // field.
        activity?.showKeyboard(view!!.findViewById(R.id.answerText))
    }

    override fun validateQuestion(): Boolean {
        // The answer is trimmed before validation, so input made only of spaces is checked as
        // empty. A null question gives null here, and the method returns false without changing
        // the UI.
        return when (question?.let { validateHrFormQuestion(it, view!!.findViewById<EditText>(R.id.answerText).text.trim().toString()) }) {
            null -> {
                false
            }
            HrFormValidationResult.Mandatory -> {
                showError(mandatory = true)
                false
            }
            HrFormValidationResult.InvalidIBAN -> {
                showError(iban = true)
                false
            }
            HrFormValidationResult.Valid -> {
                showCorrect()
                true
            }
            HrFormValidationResult.InvalidEmail -> {
                showError(email = true)
                false
            }
            else -> {
                showError()
                false
            }
        }
    }

    /**
     * Undoes showError: it restores the title colour and the normal background and hides the
     * message.
     */
    private fun showCorrect() {
        view?.findViewById<ThemingTextViewLight>(R.id.questionTitle)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.black70))
        view!!.findViewById<ConstraintLayout>(R.id.questionLayout).setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
        view?.findViewById<TextView>(R.id.errorMessage)?.gone()
    }

    /**
     * The flags are checked in the order mandatory, iban, email, and only the first true one sets
     * the message text.
     */
    private fun showError(mandatory: Boolean = false, iban: Boolean = false, email: Boolean = false) {
        view!!.findViewById<ConstraintLayout>(R.id.questionLayout).setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        if (mandatory) {
            view?.findViewById<TextView>(R.id.errorMessage)?.text = getString(R.string.hr_form_error_message_mandatory)
            view?.findViewById<TextView>(R.id.errorMessage)?.visible()
        } else if (iban) {
            view?.findViewById<TextView>(R.id.errorMessage)?.text = getString(R.string.hr_form_error_message_iban)
            view?.findViewById<TextView>(R.id.errorMessage)?.visible()
        } else if (email) {
            view?.findViewById<TextView>(R.id.errorMessage)?.text = getString(R.string.hr_form_error_message_email)
            view?.findViewById<TextView>(R.id.errorMessage)?.visible()
        }
    }

    override fun saveQuestion() {
        val answerString = view?.findViewById<EditText>(R.id.answerText)?.text.toString().trim()
        // Stores the trimmed text with the current Date. Every other Answer field is null.
        val answer = Answer(answerString, null, null, Date(), null, null, null)
        // The answer is only attached and saved when a question is loaded.
        question?.let {
            it.answer = answer
            viewModel.saveQuestion(it)
        }
    }

    /**
     * Always passes, because this fragment has no parent check of its own.
     */
    override fun parentQuestionValidate() = true

    /**
     * Always passes, because a text question has no sub-questions to check here.
     */
    override fun subQuestionValidate() = true

    override fun updateCategory() {
        // Nothing happens when no question is loaded.
        question?.let { viewModel.updateCategory(it.categoryId) }
    }
}
