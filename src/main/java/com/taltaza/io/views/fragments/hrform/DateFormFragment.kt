/*
 * Presents one HR form question whose answer is a date, typed as digits into a field shaped by
 * DateInputMask and shown as dd/MM/yyyy. loadQuestion fills the title and description and converts
 * any stored timestamp answer to that display form. It also wires both the continue button and the
 * keyboard send action to viewModel.saveQuestion(). saveQuestion strictly parses the field back
 * into a Date and hands the view model a new Answer holding it as a timestamp string.
 * validateQuestion delegates the check to validateHrFormQuestion and switches the field between
 * its correct and error styles.
 */
package com.taltaza.io.views.fragments.hrform

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.markedMandatory
import com.taltaza.io.extensions.showKeyboard
import com.taltaza.io.extensions.visible
import com.taltaza.io.helpers.HrFormValidationResult
import com.taltaza.io.helpers.validateHrFormQuestion
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_form_text.*

class DateFormFragment : BaseFormQuestionFragment() {

    // The plain text-question layout is reused; the synthetic view imports below refer to its
    // views.
    private val layoutId: Int = R.layout.fragment_form_text
    // Holds the last date parsed in saveQuestion; only a non-null value is saved.
    private var date: Date? = null

    companion object {
        fun newInstance(question: Question): DateFormFragment {
            val args = Bundle()
            val fragment = DateFormFragment()
            args.putParcelable("arg_question", question)
            fragment.arguments = args
            return fragment
        }
    }

    private fun showCorrect() {
        questionTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.black70))
        questionLayout.setBackgroundResource(R.drawable.button_bg_ovalled_corners_hrform)
        errorMessage.gone()
    }

    // With neither flag set, only the background and tint change, and the error message is left as
    // it was.
    private fun showError(mandatory: Boolean = false, invalidDate: Boolean = false) {
        questionLayout.setBackgroundResource(R.drawable.button_bg_ovalled_corners_error_hrform)
        if (mandatory) {
            errorMessage?.text = getString(R.string.hr_form_error_message_mandatory)
            errorMessage?.visible()
        } else {
            if (invalidDate) {
                errorMessage?.text = getString(R.string.hr_form_error_message_date)
                errorMessage?.visible()
            }
        }
        answerText?.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.contrast))
    }

    override fun fragmentIsVisible() {
        // Focusing the field and opening the keyboard lets the user type as soon as the page is
        // shown.
        answerText?.requestFocus()
        activity?.showKeyboard(answerText)
    }

    override fun getLayoutId(): Int = layoutId

    override fun loadQuestion() {
        continueButton?.setOnClickListener {
            viewModel.saveQuestion()
        }
        question?.let {
            questionTitle?.text = it.question
            questionDescription?.text = it.description
            // Example, with the device in UTC: a stored "2021-03-05T00:00:00.000Z" is shown as
            // "05/03/2021". Any text that fails to parse is shown as an empty field.
            it.answer?.textAnswer?.let { textAnswer ->
                val answerStr = try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ENGLISH)
                    val d = sdf.parse(textAnswer)
                    val sdf2 = SimpleDateFormat("dd/MM/yyyy")
                    sdf2.format(d)
                } catch (e: Exception) {
                    ""
                }
                answerText?.setText(answerStr)
                // Posting puts the cursor at the end of the restored text only after the field has
                // taken the new text.
                answerText?.post {
                    answerText?.setSelection(answerText.length())
                }
            }
            // The click listener is still set when the icon is hidden, but it does nothing without
            // an explanation.
            if (it.explanation.isNullOrEmpty()) {
                explanationIcon?.visibility = View.GONE
            }
            explanationIcon?.setOnClickListener { _ ->
                it.explanation?.let { explanation ->
                    showExplanationDialog(explanation, it.imageUrl)
                }
            }
            // This must come before the transformation method below, because setting a password
            // input type applies the default masking transformation again.
            answerText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Keeps the numeric password keyboard but shows the typed characters unmasked
            answerText?.setTransformationMethod(object : PasswordTransformationMethod() {
                override fun getTransformation(source: CharSequence?, view: View?): CharSequence {
                    return source!!
                }
            })

            // DateInputMask is attached after the input type and transformation are set.
            DateInputMask(answerText).listen()

            if (it.mandatory) {
                questionTitle?.let { QuestionTitle ->
                    QuestionTitle.markedMandatory()
                }
            }
        }
        // The send key saves the question just as the continue button does; other editor actions
        // fall through to the default handling.
        answerText?.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                viewModel.saveQuestion()
                return@OnEditorActionListener true
            }
            false
        })
    }

    override fun parentQuestionValidate(): Boolean {

        return true
    }

    // Non-lenient parsing rejects impossible dates such as "31/02/2021" instead of rolling them
    // into March. A parse failure is only printed.
    override fun saveQuestion() {
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        sdf.isLenient = false
        try {
            date = sdf.parse(answerText.text.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        date?.let {
            // Example, with the device in UTC: "05/03/2021" becomes
            // "2021-03-05T00:00:00.000+0000", which is local midnight of that day.
            val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
            val strDate = sdf2.format(date).toString()
            // The Answer takes the formatted date as its first argument and the current time as
            // its fourth.
            val answer = Answer(strDate, null, null, Date(), null, null, null)
            question?.let { q ->
                q.answer = answer
                viewModel.saveQuestion(q)
            }
        }
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // If the fragment has no activity, the dialog is null and every following step does
        // nothing.
        val dialog: Dialog? = this.activity?.let { Dialog(it, R.style.TransparentDialogStyle) }
        dialog?.setContentView(R.layout.dialog_explanation_question)
        val close: ImageView? = dialog?.findViewById(R.id.closeButtonDialog)
        val text: TextView? = dialog?.findViewById(R.id.explanationText)
        val image: ImageView? = dialog?.findViewById(R.id.imageExplanation)
        val cardImage: CardView? = dialog?.findViewById(R.id.cardImage)

        text?.text = explanation
        // Without an image URL, both the image and its card are hidden, leaving only the text.
        if (imageUrl.isNullOrEmpty()) {
            image?.visibility = View.GONE
            cardImage?.visibility = View.GONE
        } else {
            if (image != null) {
                // Glide.with(this) ties the load to the fragment's lifecycle, and the RESOURCE
                // strategy caches the decoded image on disk.
                Glide
                        .with(this)
                        .load(imageUrl)
                        .apply(
                                RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        )
                        .into(image)
            }
        }
        close?.setOnClickListener { dialog?.dismiss() }

        dialog?.show()
    }

    override fun subQuestionValidate(): Boolean {

        return true
    }

    override fun updateCategory() {
        question?.let { viewModel.updateCategory(it.categoryId) }
    }

    override fun validateQuestion(): Boolean {
        val q = question ?: return false
        // Each validation result selects a style; any other result gets the generic error style
        // and fails.
        return when (validateHrFormQuestion(q, answerText.text.toString())) {
            HrFormValidationResult.Valid -> {
                showCorrect()
                true
            }
            HrFormValidationResult.Mandatory -> {
                showError(mandatory = true)
                false
            }
            HrFormValidationResult.InvalidDate -> {
                showError(invalidDate = true)
                false
            }
            else -> {
                showError()
                false
            }
        }
    }
}
