/*
 * Builds a swipeable sequence of form pages, one fragment per list entry, and picks each fragment
 * class from that entry's answer type. Callers replace the list through setItems, which also tells
 * the pager to refresh. getCount and getItem then read that same list by position.
 * getNumberOfQuestions counts only the flagged entries, so it can be smaller than the page count.
 */
package com.taltaza.io.adapter

import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager

import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Question.QuestionType
import com.taltaza.io.views.fragments.hrform.BaseFormQuestionFragment
import com.taltaza.io.views.fragments.hrform.DateFormFragment
import com.taltaza.io.views.fragments.hrform.DropdownFormFragment
import com.taltaza.io.views.fragments.hrform.EndCategoryFragment
import com.taltaza.io.views.fragments.hrform.FileFormFragment
import com.taltaza.io.views.fragments.hrform.GroupQuestionsFormFragment
import com.taltaza.io.views.fragments.hrform.ImageFormFragment
import com.taltaza.io.views.fragments.hrform.MultipleChoiceFormFragment
import com.taltaza.io.views.fragments.hrform.StartCategoryFragment
import com.taltaza.io.views.fragments.hrform.SubmitFormFragment
import com.taltaza.io.views.fragments.hrform.TextFormFragment

class HrFormSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    var questions = listOf<Question>()

    private fun getPageFragment(question: Question): BaseFormQuestionFragment {
        // The five text-like types share one text fragment. SubmitForm builds its fragment without
        // the question. Any type not listed falls through to the group-questions fragment.
        return when (question.answerType) {
            QuestionType.Text, QuestionType.Number, QuestionType.PhoneNumber, QuestionType.Email, QuestionType.IBAN -> TextFormFragment.newInstance(question)
            QuestionType.Date -> DateFormFragment.newInstance(question)
            QuestionType.MultipleChoice -> MultipleChoiceFormFragment.newInstance(question)
            QuestionType.Dropdown -> DropdownFormFragment.newInstance(question)
            QuestionType.Image -> ImageFormFragment.newInstance(question)
            QuestionType.File -> FileFormFragment.newInstance(question)
            QuestionType.StartCategory -> StartCategoryFragment.newInstance(question)
            QuestionType.EndCategory -> EndCategoryFragment.newInstance(question)
            QuestionType.SubmitForm -> SubmitFormFragment.newInstance()
            else -> GroupQuestionsFormFragment.newInstance(question)
        }
    }

    override fun getCount() = questions.size

    override fun getItem(position: Int) = getPageFragment(questions[position])

    /**
     * isQuestion is compared to true, so entries where it is false or null are skipped; for
     * example, 10 pages with 7 flagged true give 7.
     */
    fun getNumberOfQuestions() = questions.filter { it.isQuestion == true }.size

    /**
     * Assigning the public questions property directly does not notify the pager, so new pages
     * only appear when the list is replaced through here.
     */
    fun setItems(qs: List<Question>) {
        this.questions = qs
        notifyDataSetChanged()
    }
}
