/*
 * Shows the closing screen of a form category, using the question's text and description as the
 * category title and description. The continue button calls viewModel.saveQuestion(), and this
 * fragment's saveQuestion stores no answer. Instead, it passes the question's categoryId to
 * viewModel.updateCategory, as updateCategory does. Every validation here returns true, and the
 * fragment sets no focus and shows no explanation dialog.
 */
package com.taltaza.io.views.fragments.hrform

import android.os.Bundle

import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Question

import kotlinx.android.synthetic.main.fragment_form_end_category.*

class EndCategoryFragment : BaseFormQuestionFragment() {
    private val layoutId: Int = R.layout.fragment_form_end_category

    companion object {
        fun newInstance(question: Question): EndCategoryFragment {
            val args = Bundle()
            val fragment = EndCategoryFragment()
            args.putParcelable("arg_question", question)
            fragment.arguments = args
            return fragment
        }
    }

    override fun fragmentIsVisible() {

    }

    override fun getLayoutId(): Int = layoutId

    override fun loadQuestion() {
        question?.let {
            categoryTitle?.text = it.question
            categoryDescription?.text = it.description
        }
        continueButton?.setOnClickListener {
            viewModel.saveQuestion()
        }
    }

    override fun parentQuestionValidate(): Boolean {

        return true
    }

    override fun saveQuestion() {
        question?.let { viewModel.updateCategory(it.categoryId) }
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {

    }

    override fun subQuestionValidate(): Boolean {

        return true
    }

    override fun updateCategory() {
        question?.let { viewModel.updateCategory(it.categoryId) }
    }

    override fun validateQuestion(): Boolean {
        return true
    }
}
