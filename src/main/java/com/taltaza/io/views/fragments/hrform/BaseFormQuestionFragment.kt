/*
 * Provides the shared base for the question screens of an HR form, while each subclass supplies
 * its layout, loading, validation and saving. When the fragment attaches, it takes its Question
 * from the fragment arguments. Once the view exists, it binds the HrFormViewModel scoped to the
 * host activity and only then calls loadQuestion. It also hides the keyboard on touch, recolours a
 * question title on focus, and calls fragmentIsVisible whenever the page becomes visible to the
 * user.
 */
package com.taltaza.io.views.fragments.hrform

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.getGraph
import com.taltaza.io.viewmodel.HrFormViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.HrFormActivity

abstract class BaseFormQuestionFragment : Fragment() {

    companion object {
        const val ARG_QUESTION = "arg_question"
    }

    @get:JvmName("question")
    protected var question: Question? = null
    protected fun getQuestion(): Question? = question
    /**
     * This is assigned in onViewCreated, so subclasses can use it from loadQuestion onward but not
     * earlier.
     */
    protected lateinit var viewModel: HrFormViewModel

    abstract fun loadQuestion()
    abstract fun updateCategory()
    abstract fun validateQuestion(): Boolean
    abstract fun parentQuestionValidate(): Boolean
    abstract fun subQuestionValidate(): Boolean
    abstract fun saveQuestion()
    abstract fun showExplanationDialog(explanation: String, imageUrl: String?)
    abstract fun fragmentIsVisible()

    /**
     * The value is cast once and then kept; it is null when the host is not an HrFormActivity, or
     * when it is first read before the fragment is attached.
     */
    val activity: HrFormActivity? by lazy { getActivity() as? HrFormActivity }

    protected val userPrefs: UserPrefsInterface? by lazy { context?.getGraph()?.userPrefs }

    abstract fun getLayoutId(): Int

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a Question found under ARG_QUESTION replaces the field; otherwise the current value
        // stays as it is, which may be null.
        arguments?.let {
            it.getParcelable<Question>(ARG_QUESTION)?.let {
                this.question = it
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity means every question fragment in the same HrFormActivity shares
        // one view model instance.
        viewModel = ViewModelProviders.of(requireActivity(), ViewModelFactory.getInstance(requireContext()))
                .get(HrFormViewModel::class.java)

        // This call must come after viewModel is assigned, because implementations may read it.
        loadQuestion()

        handleKeyBoardDismiss(view)
    }

    private fun handleKeyBoardDismiss(view: View) {
        view.setOnTouchListener{ _, _ ->
            activity?.hideKeyboard()
            // Returning false leaves the touch unconsumed, so child views and scrolling still
            // receive it.
            return@setOnTouchListener false
        }
    }

    protected fun setQuestionTitleColorChange(questionView: View, questionTitleView: TextView) {
        questionView.setOnFocusChangeListener { _, hasFocus ->
            questionTitleView.setTextColor(ContextCompat.getColor(requireContext(), if (hasFocus) R.color.black100 else R.color.black50))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Hiding the page does not notify subclasses; only the change to visible triggers
        // fragmentIsVisible.
        if (isVisibleToUser) {
            fragmentIsVisible()
        }
    }
}
