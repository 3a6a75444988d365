/*
 * Shows the opening screen of a form category, filling a title, description and illustration from
 * the Question given at creation, and its start button passes control back to the shared view
 * model. Every validation, save and update hook inherited from the base class does nothing or
 * returns true, so this screen never blocks moving on.
 */
package com.taltaza.io.views.fragments.hrform

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.taltaza.io.R
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextViewLight
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions

class StartCategoryFragment : BaseFormQuestionFragment() {
    companion object {
        /**
         * The Question is kept in the arguments bundle under "arg_question", which Android
         * restores when the fragment is recreated.
         */
        fun newInstance(question: Question): StartCategoryFragment = StartCategoryFragment().apply {
            arguments = Bundle().apply {
                putParcelable("arg_question", question)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_form_start_category

    override fun fragmentIsVisible() {
        // No action needed
    }

    override fun validateQuestion(): Boolean {
        return true // No validation for start category
    }

    override fun saveQuestion() {
        // No saving needed for start category
    }

    override fun parentQuestionValidate(): Boolean {
        return true
    }

    override fun subQuestionValidate(): Boolean {
        return true
    }

    override fun updateCategory(): Unit {
        // Nothing to update for start category
    }

    override fun showExplanationDialog(explanation: String, imageUrl: String?) {
        // No explanation dialog needed for start category
    }

    override fun loadQuestion() {
        val question = getQuestion()
        // With no question, no text is filled and the start button gets no click listener.
        question?.let {
            view?.findViewById<ThemingTextViewLight>(R.id.categoryTitle)?.text = it.question
            view?.findViewById<TextView>(R.id.categoryDescription)?.text = it.description

            // Load illustration based on category
            val illustrationRes = getCategoryIllustration(it.categoryId)
            // The illustration is a local drawable resource id, shown with a placeholder until
            // loaded and then cross-faded in.
            Glide
                .with(requireContext())
                .load(illustrationRes)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.placeholder_image)
                ).transition(withCrossFade())
                .into(view?.findViewById<ImageView>(R.id.illustration)!!)

            view?.findViewById<PrimaryButtonView>(R.id.startButton)?.setOnClickListener {
                // This calls the view model's saveQuestion, not this fragment's empty saveQuestion
                // override.
                viewModel.saveQuestion()
            }
        }
    }

    /**
     * Maps category ids 1 to 4 to their own illustrations; any other id, for example 7, falls back
     * to the personal information drawable.
     */
    private fun getCategoryIllustration(categoryId: Long): Int = when (categoryId) {
        1L -> R.drawable.hr_form_personal_information
        2L -> R.drawable.hr_form_job_information
        3L -> R.drawable.hr_form_emergency_contact
        4L -> R.drawable.hr_form_optional_category
        else -> R.drawable.hr_form_personal_information
    }
}
