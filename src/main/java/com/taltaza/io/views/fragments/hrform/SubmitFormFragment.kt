/*
 * Shows the form's final screen, where the submit button is enabled only while the view model
 * reports the form ready; otherwise the header and description say the form is not completed.
 * Header and description texts may come from the view model and fall back to string resources.
 * onStart asks the view model to recheck readiness each time the fragment starts, and loadQuestion
 * attaches the observers before requesting the page strings.
 */
package com.taltaza.io.views.fragments.hrform

import android.widget.TextView
import com.taltaza.io.R
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.views.widgets.ThemingTextViewLight

class SubmitFormFragment : BaseFormQuestionFragment() {
    companion object {
        fun newInstance(): SubmitFormFragment = SubmitFormFragment()
    }

    override fun getLayoutId(): Int = R.layout.fragment_form_submit_form

    /**
     * These hold the last title and description from the view model and stay null until one
     * arrives; they replace the default strings when the ready state is drawn.
     */
    private var title: String? = null
    private var description: String? = null

    override fun fragmentIsVisible() {
        // No action needed
    }

    override fun validateQuestion(): Boolean {
        return true // No validation for submit fragment
    }

    override fun saveQuestion() {
        // No saving needed for submit fragment
    }

    override fun parentQuestionValidate(): Boolean {
        return true
    }

    override fun subQuestionValidate(): Boolean {
        return true
    }

    override fun updateCategory() {
        // Nothing to update for submit fragment
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // No explanation dialog needed for submit fragment
    }

    override fun loadQuestion() {
        // This flag is shared by all three observers, so a title or description that arrives while
        // the form is not ready is only stored and cannot overwrite the not-completed text. For
        // example, a description arriving at ready=false is kept and shown once ready turns true.
        var isReady = false
        viewModel.formIsReady.observeNonNull(viewLifecycleOwner) { ready ->
            isReady = ready
            if (ready) {
                // These locals shadow the fields and fall back to the default end strings while
                // nothing has arrived.
                val title = title ?: getString(R.string.hr_form_end_header)
                val description = description ?: getString(R.string.hr_form_end_subheader)

                view?.findViewById<ThemingTextViewLight>(R.id.submitFormHeader)?.text = title
                view?.findViewById<TextView>(R.id.submitFormDescription)?.text = description
                view?.findViewById<PrimaryButtonView>(R.id.submitButton)?.isEnabled = true
                view?.findViewById<PrimaryButtonView>(R.id.submitButton)?.alpha = 1f
                // Each ready=true emission sets a new listener, replacing the previous one, so one
                // click submits once.
                view?.findViewById<PrimaryButtonView>(R.id.submitButton)?.setOnClickListener {
                    viewModel.submitForm()

                    context?.let {
                        // The analytics event is logged after submitForm and is skipped when the
                        // graph or its service is null.
                        getGraph(it)?.analyticsService?.logAnalyticsEvent(context ?: return@let, "submit_form_answers")
                    }
                }
            } else {
                view?.findViewById<PrimaryButtonView>(R.id.submitButton)?.isEnabled = false
                view?.findViewById<PrimaryButtonView>(R.id.submitButton)?.alpha = 0.5f
                view?.findViewById<ThemingTextViewLight>(R.id.submitFormHeader)?.setText(R.string.hr_form_end_header_not_completed)
                view?.findViewById<TextView>(R.id.submitFormDescription)?.setText(R.string.hr_form_end_subheader_not_completed)
            }
        }

        viewModel.submitPageTitle.observeNonNull(viewLifecycleOwner) {
            this.title = it
            if (isReady) view?.findViewById<ThemingTextViewLight>(R.id.submitFormHeader)?.text = it
        }
        viewModel.submitPageDescription.observeNonNull(viewLifecycleOwner) {
            this.description = it
            if (isReady) view?.findViewById<TextView>(R.id.submitFormDescription)?.text = it
        }
        viewModel.getSubmitPageStrings()
    }

    override fun onStart() {
        super.onStart()
        // Readiness is rechecked on every start, and the result is applied through the formIsReady
        // observer.
        viewModel.checkIfFormIsReadyToBeSubmitted()
    }
}
