package com.taltaza.io.views.activities

import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.R
import com.taltaza.io.adapter.HrFormSlidePagerAdapter
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.extensions.gone
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.visible
import com.taltaza.io.graph
import com.taltaza.io.viewmodel.HrFormViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.hrform.BaseFormQuestionFragment
import com.taltaza.io.views.fragments.hrform.EndCategoryFragment
import com.taltaza.io.views.fragments.hrform.FileFormFragment
import com.taltaza.io.views.fragments.hrform.ImageFormFragment
import com.taltaza.io.views.fragments.hrform.MultipleChoiceFormFragment
import com.taltaza.io.views.fragments.hrform.StartCategoryFragment
import com.taltaza.io.views.fragments.hrform.SubmitFormFragment
import kotlinx.android.synthetic.main.activity_hr_form.*
import kotlin.math.roundToInt

/**
 * Hosts the HR form as a paged ViewPager where each category becomes a start page, its questions
 * and an end page, followed by one submit page; moving between pages goes through tryToSaveAnswer,
 * which validates and saves the current fragment first.
 */
class HrFormActivity : BaseActivity() {

    /**
     * Holds the flattened page list built by prepareCategoriesAndQuestions; every page index used
     * in this class refers to adapter.questions.
     */
    private val questionsAdapter = HrFormSlidePagerAdapter(supportFragmentManager)
    /**
     * Kept index-aligned with the adapter pages: question items whose isQuestion is true get a
     * running counter starting at 1 across all categories, and every other page gets 0.
     */
    private var questionsPositions = mutableListOf<Int>()
    private lateinit var viewModel: HrFormViewModel
    /**
     * Category id taken from the launching intent; prepareCategoriesAndQuestions turns it into a
     * page index and then clears it.
     */
    private var categoryToOpen: Long? = null
    /**
     * Index of the requested category's start page; the first non-empty load jumps there and
     * resets this to null.
     */
    private var positionToOpenCategory: Int? = null
    /**
     * Ensures the initial progress text and the jump to a requested category happen only on the
     * first non-empty emission, while later emissions only rebuild the pages.
     */
    private var firstTimeLoaded = true
    /**
     * Assigned only on a non-empty emission, so the completion checks that read it must not run
     * before questions have loaded.
     */
    lateinit var hrformQuestions: List<Category>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hr_form)
        initViewModel()
        initProgressElements()
        // Lets the current page's fragment update its category before the screen closes.
        buttonCloseForm?.setOnClickListener {
            graph.analyticsService.logAnalyticsEvent(this, "close_hr_form")
            getCurrentQuestionFragment().updateCategory()
            finish()
        }
        // The form opens on page 0, so the previous arrow starts faded and the next arrow strong.
        tintArrows(R.color.black10, R.color.black70)

        // -1 is the default for a missing extra; any other value is remembered as the category to
        // open.
        intent.getLongExtra(ARG_OPEN_CATEGORY, -1).let {
            if (it != -1L) {
                categoryToOpen = it
            }
        }

        graph.analyticsService.logAnalyticsEvent(this, "show_hr_form")
    }

    override fun onResume() {
        super.onResume()
        graph.analyticsService.logScreen(this, "hr_form_screen")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        getCurrentQuestionFragment().updateCategory()
    }

    private fun initViewModel() {
        viewPager?.adapter = questionsAdapter
        // Swiping is turned off, so pages change through the arrows or the view model's
        // saveQuestion signal.
        viewPager.isSwipeAllowed = false
        viewPager.canShowToast = false
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // With next left null, tryToSaveAnswer only runs validateQuestion and neither
                // saves nor changes page.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    tryToSaveAnswer()
                }
            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Page 0 is excluded, and so is any item whose isQuestion is not true; for those
                // pages the progress views are hidden instead.
                if (position != 0 && questionsAdapter.questions[position].isQuestion == true) {
                    // A 0 entry marks a page with no question counter, so no progress is shown for
                    // it.
                    if (questionsPositions[position] != 0) {
                        updateTheCounterAccordingToPage(position)
                    }
                } else {
                    textProgress?.visibility = View.GONE
                    formProgress.visibility = View.GONE
                    textCategoryName?.gone(animate = false)
                    // This can switch swiping off but never back on.
                    restrictSwipeForSubQuestionsHaving(position)
                }
                // Fades the previous arrow on the first page and the next arrow on the last
                // (submit) page.
                when (position) {
                    0 ->
                        tintArrows(R.color.black10, R.color.black70)

                    questionsAdapter.questions.size - 1 ->
                        tintArrows(R.color.black70, R.color.black10)

                    else ->
                        tintArrows(R.color.black70, R.color.black70)
                }
            }
        })
        viewModel = ViewModelProviders.of(
                this,
                ViewModelFactory.getInstance(this)
        ).get(HrFormViewModel::class.java)
        // Each non-empty emission re-sorts the categories and rebuilds all pages; empty lists are
        // ignored.
        viewModel.questions.observeNonNull(this) {
            if (it.isNotEmpty()) {
                hrformQuestions = it.sortedBy { elem ->
                    elem.sequence
                }
                // The unsorted list is passed because prepareCategoriesAndQuestions sorts it
                // itself.
                questionsAdapter.setItems(prepareCategoriesAndQuestions(it))
                if (firstTimeLoaded) {
                    textProgress?.text = getString(
                            R.string.hr_form_bottom_completed,
                            0,
                            questionsAdapter.getNumberOfQuestions()
                    )
                    lottieLoaderHrForm?.visibility = View.GONE
                    positionToOpenCategory?.let { positionToOpenCategory ->
                        viewPager?.currentItem = positionToOpenCategory
                        updateTheCounterAccordingToPage(positionToOpenCategory)
                        // Cleared so that later emissions do not jump back to this category.
                        this.positionToOpenCategory = null
                    }
                    firstTimeLoaded = false
                }
            }
        }
        // Lets the view model trigger the same save-and-advance path as the next arrow.
        viewModel.saveQuestion.observeNonNull(this) {
            if (it) {
                tryToSaveAnswer(true)
            }
        }
        // After a successful submission, shows a toast and closes the form.
        viewModel.formIsSubmitted.observeNonNull(this) {
            if (it) {
                Toast.makeText(this, getString(R.string.hr_form_success_toast), Toast.LENGTH_LONG)
                        .show()
                finish()
            }
        }
        viewModel.loading.observeNonNull(this) {
            lottieLoaderHrForm?.isVisible = it
        }
        // Questions are requested only when userPrefs holds a course.
        userPrefs.course?.let {
            viewModel.getQuestions(it.id)
        }
    }

    private fun initProgressElements() {
        // Going back saves only if subQuestionValidate passes, while going forward (below)
        // requires parentQuestionValidate.
        arrowPrevious?.setOnClickListener {
            tryToSaveAnswer(false)
            graph.analyticsService.logAnalyticsEvent(this, "use_navigation_buttons")
        }
        arrowNext?.setOnClickListener {
            tryToSaveAnswer(true)
            graph.analyticsService.logAnalyticsEvent(this, "use_navigation_buttons")
        }
    }

    /**
     * Progress is counted within the current question's category, not across the whole form. For
     * example, the third of four questions shows 3 of 4 and a bar at 75.
     */
    private fun updateTheCounterAccordingToPage(position: Int) {
        if (position != 0 && questionsAdapter.questions[position].isQuestion == true) {
            textProgress?.visibility = View.VISIBLE
            formProgress.visibility = View.VISIBLE
            textCategoryName?.visible(animate = false)
            val category =
                    hrformQuestions.first { it.id == questionsAdapter.questions[position].categoryId }
            category.let { cat ->
                textCategoryName?.text = category.title
                // Finds the question's 0-based place in its category after sorting by sequence; if
                // it is not found, indexOfFirst gives -1, which turns into 0 progress below.
                val index = cat.questions?.sortedBy {
                    it.sequence
                }?.indexOfFirst {
                    it.id == questionsAdapter.questions[position].id
                }
                // Stays null only when the category has no questions list.
                val incrementedIndex = if (index != null) index + 1 else index
                textProgress?.text = getString(
                        R.string.hr_form_bottom_completed,
                        incrementedIndex,
                        cat.questions?.size
                )
                val progress =
                        if (incrementedIndex == 0) 0f
                        else incrementedIndex?.toFloat()?.div(cat.questions?.size?.toFloat()!!)
                                ?.times(100)
                // A null progress skips the animation.
                progress?.let { animateProgressBar(it) }
            }
        } else {
            textCategoryName?.gone(animate = false)
            textProgress?.visibility = View.GONE
            formProgress.visibility = View.GONE
        }
    }

    /**
     * Page 0 never counts as an end page.
     */
    private fun isEndCategoryQuestion(position: Int) =
            position != 0 && questionsAdapter.questions[position].answerType == Question.QuestionType.EndCategory

    private fun getCurrentQuestionFragment(): BaseFormQuestionFragment {
        // The cast means every page fragment must extend BaseFormQuestionFragment.
        return questionsAdapter.instantiateItem(
                viewPager,
                viewPager.currentItem
        ) as BaseFormQuestionFragment
    }

    private fun goToNextQuestion() {
        // The last page is the submit page, so going forward from it does nothing.
        if (viewPager?.currentItem == questionsAdapter.count - 1) return

        // shouldGotoNext is false only when the next page is the submit page and some category is
        // unfinished; the user is then sent to the first unfinished category instead.
        if (shouldGotoNext()) {
            // From an end page with every category finished, skips straight to the submit page.
            if (isAllQuestionCompleted() && isEndCategoryQuestion(viewPager.currentItem)) {
                viewPager?.setCurrentItem(viewPager.adapter!!.count - 1, true)
            } else if (!isEndCategoryQuestion(viewPager.currentItem)) {
                viewPager?.currentItem = viewPager.currentItem + 1
            } else {
                // From an end page while some category is unfinished, jumps to that category's
                // start page rather than the next category.
                viewPager?.currentItem = firstInCompletedCategoryIndex()
            }
        } else {
            viewPager?.currentItem = firstInCompletedCategoryIndex()
        }
        // Runs after the page change, so it checks the newly shown fragment.
        checkIfKeyboardShouldBeHidden()
    }

    private fun gotToPreviousQuestion() {
        if (viewPager?.currentItem == 0) return
        viewPager?.currentItem = viewPager.currentItem - 1
    }

    /**
     * A null next only validates, true saves and moves forward, and false saves and moves back;
     * nothing is saved if validation fails.
     */
    private fun tryToSaveAnswer(next: Boolean? = null) {
        val currentQuestionFragment = getCurrentQuestionFragment()
        if (currentQuestionFragment.validateQuestion()) {
            if (next == true) {
                if (currentQuestionFragment.parentQuestionValidate()) {
                    currentQuestionFragment.saveQuestion()
                    goToNextQuestion()
                }

            } else if (next == false) {
                if (currentQuestionFragment.subQuestionValidate()) {
                    currentQuestionFragment.saveQuestion()
                    gotToPreviousQuestion()
                }
            }
        }
    }

    private fun shouldGotoNext(): Boolean {
        // The check runs only when the page after the current one is the last (submit) page.
        if (questionsAdapter.count - 1 == viewPager.currentItem + 1) {
            if (hrformQuestions.isNotEmpty()) {
                hrformQuestions.forEach { category ->
                    getNumberOfQuestionAll(category).let { all ->
                        val completion = getNumberOfQuestionAnswered(category)
                        // Categories with no counted questions are skipped.
                        if (all != 0) {
                            // The rounding counts 199 of 200 (99.5) as 100, so that category
                            // passes, while 19 of 20 (95) blocks the move.
                            if ((completion.toFloat() / all.toFloat() * 100).roundToInt() < 100) {
                                return false
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    private fun checkIfKeyboardShouldBeHidden() {
        val f = getCurrentQuestionFragment()
        // These pages are not meant for typing, so the keyboard is closed when one of them becomes
        // current.
        if (f is MultipleChoiceFormFragment ||
                f is ImageFormFragment ||
                f is FileFormFragment ||
                f is StartCategoryFragment ||
                f is EndCategoryFragment ||
                f is SubmitFormFragment
        ) {
            hideKeyboard()
        }
    }

    /**
     * Example: category A with two questions and category B with one, all with isQuestion true,
     * become StartA, A1, A2, EndA, StartB, B1, EndB, Submit, with positions 0, 1, 2, 0, 0, 3, 0,
     * 0.
     */
    private fun prepareCategoriesAndQuestions(questions: List<Category>): List<Question> {
        val list = mutableListOf<Question>()
        questionsPositions = mutableListOf()
        var counter = 1
        // Categories with a null or empty questions list produce no pages at all.
        questions.sortedBy { it.sequence }.filter {
            !it.questions.isNullOrEmpty()
        }.forEach { category ->
            list.add(
                    Question(
                            answerType = Question.QuestionType.StartCategory,
                            categoryId = category.id,
                            question = category.title,
                            description = category.startDescription
                    )
            )
            questionsPositions.add(0)

            if (category.id == categoryToOpen) {
                // The start page was just added, so its index is the current size minus one,
                // because both lists grow together.
                positionToOpenCategory = questionsPositions.size - 1
                categoryToOpen = null
            }

            category.questions?.sortedBy(Question::sequence)?.forEach {
                if (it.isQuestion == true) {
                    questionsPositions.add(counter)
                    counter++
                } else {
                    questionsPositions.add(0)
                }
                list.add(it)
            }
            list.add(
                    Question(
                            answerType = Question.QuestionType.EndCategory,
                            categoryId = category.id,
                            question = category.title,
                            description = category.endDescription
                    )
            )
            questionsPositions.add(0)
        }
        // A submit page is added only when at least one category produced pages.
        if (list.isNotEmpty()) {
            list.add(
                    Question(
                            answerType = Question.QuestionType.SubmitForm
                    )
            )
            questionsPositions.add(0)
        }
        return list
    }

    private fun animateProgressBar(progress: Float) {
        textProgress?.visibility = View.VISIBLE
        formProgress.visibility = View.VISIBLE
        // The float is truncated to an int before animating from the bar's current value.
        ObjectAnimator.ofInt(formProgress, "progress", progress.toInt()).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun tintArrows(@ColorRes previousArrowColor: Int, @ColorRes nextArrowColor: Int) {
        // SRC_IN recolors the arrow icon with the given color and keeps the icon's shape.
        arrowPrevious.setColorFilter(
                ContextCompat.getColor(this, previousArrowColor),
                PorterDuff.Mode.SRC_IN
        )
        arrowNext.setColorFilter(
                ContextCompat.getColor(this, nextArrowColor),
                PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Returns the index of the start page of the first unfinished category, in sequence order,
     * using the same rounded-percentage rule as shouldGotoNext.
     */
    private fun firstInCompletedCategoryIndex(): Int {
        var completedCategoryIndex = -1
        val isCompleted = mutableListOf<Boolean>()
        val categoryIds = mutableListOf<Long>()
        hrformQuestions.forEach { category ->
            getNumberOfQuestionAll(category).let { all ->
                val completion = getNumberOfQuestionAnswered(category)
                if (all != 0) {
                    // Kept aligned with isCompleted so both lists share the same index
                    categoryIds.add(category.id)
                    // For example, 3 of 4 answered gives 75, so the category is not complete.
                    isCompleted.add((completion.toFloat() / all.toFloat() * 100).roundToInt() >= 100)
                }
            }
        }
        completedCategoryIndex = isCompleted.indexOfFirst { !it }
        val nonCompletedCategoryId = categoryIds[completedCategoryIndex]
        // The first page carrying that category id is its start page, because
        // prepareCategoriesAndQuestions adds the start page before the category's questions.
        questionsAdapter.questions.forEachIndexed { index, it ->
            if (it.categoryId == nonCompletedCategoryId) {
                return index
            }
        }
        return -1
    }

    /**
     * Categories with no counted questions are ignored, so the result is true when no category has
     * any.
     */
    private fun isAllQuestionCompleted(): Boolean {
        val isCompleted = mutableListOf<Boolean>()
        hrformQuestions.forEach { category ->
            getNumberOfQuestionAll(category).let { all ->
                val completion = getNumberOfQuestionAnswered(category)
                if (all != 0) {
                    isCompleted.add((completion.toFloat() / all.toFloat() * 100).roundToInt() >= 100)
                }
            }
        }
        return !isCompleted.contains(false)
    }

    /**
     * A group counts as its sub-questions, not as one item, and a group with a null list counts as
     * zero. For example, one plain question and a group of three give 4.
     */
    private fun getNumberOfQuestionAll(category: Category): Int {
        var acc = 0
        category.questions?.forEach {
            if (it.isGroup == true) {
                it.groupQuestions?.forEach { _ ->
                    acc += 1
                }
            } else {
                acc += 1
            }
        }
        return acc
    }

    /**
     * Counts answered items the same way getNumberOfQuestionAll counts all items, so the two can
     * be divided to give a completion percentage.
     */
    private fun getNumberOfQuestionAnswered(category: Category): Int {
        return category.questions?.fold(0) { acc, q ->
            if (q.isGroup == true) {
                acc + (q.groupQuestions?.count { gq -> gq.answer?.hasBeenAnswered() == true } ?: 0)
            } else {
                acc + (if (q.answer?.hasBeenAnswered() == true) 1 else 0)
            }
        } ?: 0
    }

    private fun restrictSwipeForMandatoryQuestions(position: Int) {
        viewPager.isSwipeAllowed = !questionsAdapter.questions[position].mandatory
    }

    private fun restrictSwipeForSubQuestionsHaving(position: Int) {
        // Only an allowed swipe is ever changed, so once swiping is off this keeps it off.
        if (viewPager.isSwipeAllowed) {
            viewPager.isSwipeAllowed =
                    !questionsAdapter.questions[position].isSubQuestionHave
        }
    }

    companion object {
        /**
         * Intent extra holding the Long id of the category to open first.
         */
        const val ARG_OPEN_CATEGORY = "open_category"
    }

    /**
     * API errors are not handled on this screen.
     */
    override fun onApiError(error: Exception) {
    }
}
