/*
 * Keeps a local database copy of an HR form in step with the server, and turns stored answers back
 * into upload payloads. getHrForm starts a background refresh that fetches the form through
 * UserService and writes strings, categories and questions into the DAOs. It returns a stream that
 * combines the DAO's question and category sources. The UI writes answers back through
 * saveQuestion. updateCategory and submitForm read the stored questions, map top-level,
 * sub-question and group-question answers to HrFormAnswer lists, and post them through
 * UserService. After a submit that returns data, deleteAll clears the three stored sets.
 */
package com.taltaza.io.data.repository

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.taltaza.io.data.db.AppDatabase
import com.taltaza.io.data.db.dao.HrFormDao
import com.taltaza.io.data.db.models.StringFromApi
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.AnswerOption
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.GroupQuestion
import com.taltaza.io.data.db.models.hr_form.GroupQuestionAnswer
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.db.models.hr_form.Sub
import com.taltaza.io.data.db.models.hr_form.SubAnswer
import com.taltaza.io.models.HrAnswerOption
import com.taltaza.io.models.HrFormAnswer
import com.taltaza.io.services.UserService

import java.util.concurrent.Executors

import io.reactivex.rxkotlin.subscribeBy

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The context is used only to reach the shared AppDatabase DAOs; every network call goes through
 * userService.
 */
class HrFormRepositoryImpl(val context: Context, val userService: UserService) :
    HrFormRepository {
    private val hrFormDao: HrFormDao = AppDatabase.getInstance(context).hrFormDao()
    private val stringsDao = AppDatabase.getInstance(context).stringsDao()

    /**
     * These keys name the two rows of the strings table that refreshForm writes and
     * getSubmitPageStrings reads, so both sides must use the same constants.
     */
    companion object {
        const val SUBMIT_FORM_TITLE = "hr_form_submit_form_title"
        const val SUBMIT_FORM_DESCRIPTION = "hr_form_submit_form_description"
    }

    /**
     * The refresh starts when this method is called, not when the returned Flowable is subscribed,
     * so each call launches one more fetch.
     */
    override fun getHrForm(courseId: Long): Flowable<List<Category>> {
        refreshForm(courseId)
        val questionsSource = hrFormDao.getAllQuestions()
        val categoriesSource = hrFormDao.getAllCategories()
        // combineLatest emits only after both DAO sources have emitted once, then again on each
        // emission of either. Every emission re-attaches questions to the category objects in
        // place by categoryId. For example, categories 1 and 2 with questions whose categoryIds
        // are 1, 1 and 2 give category 1 two questions and category 2 one.
        return Flowable.combineLatest(questionsSource, categoriesSource) { questions, categories ->
            for (category in categories) {
                category.questions = questions.filter { it.categoryId == category.id }
            }
            categories
        }
    }

    override fun getQuestions(): Single<List<Question>> {
        return hrFormDao.getAllQuestionsSingle()
    }

    /**
     * zipWith waits for both lookups and emits a two-element list with the title first and the
     * description second. If either Single fails, the zipped Single fails with that error.
     */
    override fun getSubmitPageStrings(): Single<List<StringFromApi>> {
        val submitFormTitlePageString = stringsDao.getStringByKey(SUBMIT_FORM_TITLE)
        val submitFormDescriptionString = stringsDao.getStringByKey(SUBMIT_FORM_DESCRIPTION)
        return submitFormTitlePageString.zipWith(submitFormDescriptionString) { t1, t2 -> listOf(t1, t2) }
    }

    /**
     * Fire-and-forget: nothing reports success or failure to the caller. The network request runs
     * on a fresh single-thread executor. Calling shutdown right after execute still lets that one
     * queued task finish, while no further tasks are accepted. The callback's database writes are
     * moved to AsyncTask's executor, so they stay off the caller's thread.
     */
    private fun refreshForm(courseId: Long) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            userService.getHrForm(courseId) {
                AsyncTask.execute {
                    // The submit-page strings are stored only when the server sends them; a null
                    // leaves any earlier stored value in place.
                    it.data?.submitPageTitle?.let { submitPageTitle ->
                        stringsDao.insert(
                            StringFromApi(SUBMIT_FORM_TITLE, submitPageTitle)
                        )
                    }
                    it.data?.submitPageDescription?.let { submitPageDescription ->
                        stringsDao.insert(
                            StringFromApi(SUBMIT_FORM_DESCRIPTION, submitPageDescription)
                        )
                    }

                    // Categories are written first with a null questions list. Questions are kept
                    // in their own table and linked back only through categoryId.
                    it.data?.categories?.forEachIndexed { _, category ->
                        hrFormDao.insert(
                            Category(
                                category.id,
                                category.title,
                                category.description,
                                category.startDescription,
                                category.endDescription,
                                category.sequence,
                                null,
                            )
                        )
                    }
                    // progression numbers the questions of each category from 1, in server order,
                    // and restarts for every category. The third question of a category is stored
                    // with 3.
                    it.data?.categories?.forEachIndexed { _, category ->
                        var progression = 0
                        category.questions.forEach {
                            progression++
                            val answer = it.answer?.let {
                                Answer(
                                    it.textAnswer,
                                    it.multipleChoiceAnswer ?: emptyList(),
                                    it.imageUrl,
                                    it.answerLastModified,
                                    it.fileUrl,
                                    it.fileName,
                                    it.fileSize,
                                )
                            }

                            // Group questions are embedded in their parent Question and tagged
                            // with the category id. An unknown group type falls back to Text,
                            // while an unknown top-level type falls back to None below.
                            val groupQuestions = mutableListOf<GroupQuestion>()
                            it.groupQuestions?.forEach { question ->
                                groupQuestions.add(
                                    GroupQuestion(
                                        question.id,
                                        category.id,
                                        GroupQuestion.QuestionType.fromInt(question.type?.type) ?: GroupQuestion.QuestionType.Text,
                                        question.question ?: "",
                                        question.description ?: "",
                                        question.mandatory ?: false,
                                        mapToAnswerOptions(question.answerOptions),
                                        question.multipleAnswersAllowed,
                                        question.answer?.let {
                                            GroupQuestionAnswer(
                                                it.textAnswer,
                                                it.multipleChoiceAnswer ?: emptyList(),
                                                it.imageUrl,
                                                it.answerLastModified,
                                                it.fileUrl,
                                                it.fileName,
                                                it.fileSize,
                                            )
                                        },
                                        question.explanation,
                                        question.imageUrl,
                                    )
                                )
                            }
                            // A missing hrSubQuestion leaves both values null: the Question then
                            // gets no Sub, and its sub-answer string becomes "".
                            val subQuestion = it.hrSubQuestion?.question
                            val subQuestionAnswer = it.hrSubQuestion?.answer
                            // Any server answer present is stored along with the question. Missing
                            // text fields become empty strings and a missing mandatory flag
                            // becomes false.
                            hrFormDao.upsert(
                                Question(
                                    it.id,
                                    category.id,
                                    Question.QuestionType.fromInt(it.type?.type) ?: Question.QuestionType.None,
                                    it.isGroup,
                                    it.question ?: "",
                                    it.description ?: "",
                                    it.mandatory ?: false,
                                    mapToAnswerOptions(it.answerOptions),
                                    it.multipleAnswersAllowed,
                                    answer,
                                    it.explanation,
                                    it.imageUrl,
                                    subQuestion?.let { subQuestion ->
                                        Sub(
                                            subQuestion.id,
                                            category.id,
                                            Sub.QuestionType.fromInt(subQuestion.type?.type) ?: Sub.QuestionType.Text,
                                            subQuestion.question ?: "",
                                            subQuestion.description ?: "",
                                            subQuestion.mandatory ?: false,
                                            mapToAnswerOptions(subQuestion.answerOptions),
                                            subQuestion.multipleAnswersAllowed,
                                            subQuestion.answer?.let {
                                                SubAnswer(
                                                    it.textAnswer,
                                                    it.multipleChoiceAnswer ?: emptyList(),
                                                    it.imageUrl,
                                                    it.answerLastModified,
                                                    it.fileUrl,
                                                    it.fileName,
                                                    it.fileSize,
                                                )
                                            },
                                            subQuestion.explanation,
                                            subQuestion.imageUrl,
                                        )
                                    },
                                    subQuestionAnswer ?: "",
                                    progression,
                                    groupQuestions,
                                )
                            )
                        }
                        // Within this category, stored questions whose ids the response did not
                        // list are removed. For example, the server sends ids 5 and 7 while ids 5,
                        // 6 and 7 are stored, so 6 goes.
                        hrFormDao.removeOldQuestionsFromCategoryNotIncluded(category.id, category.questions.map { it.id })
                    }
                    // Here `it` is the list of category ids from the response. Questions of other
                    // categories are removed first, then those categories. When data or categories
                    // is null, nothing is pruned and the cached form stays as it was.
                    it.data?.categories?.map { it.id }?.let {
                        hrFormDao.removeQuestionsFromNotIncludedCategory(it)
                        hrFormDao.removeOldCategoriesNotIncluded(it)
                    }
                }
            }
        }
        executor.shutdown()
    }

    /**
     * A null list maps to null and an empty list to an empty list. Order is kept, and only id and
     * option text are carried over.
     */
    private fun mapToAnswerOptions(answerOptions: List<HrAnswerOption>?): List<AnswerOption>? {
        return answerOptions?.map {
            AnswerOption(
                it.id,
                it.option
            )
        }?.toList()
    }

    /**
     * Reads the category's stored questions on the IO scheduler and builds the answer list on the
     * main thread. It then sends that list through saveHrQuestionCategory. Nothing is returned to
     * the caller, and the server's reply is only logged.
     */
    override fun updateCategory(categoryId: Long) {
        val questions =
            hrFormDao.getCategoryQuestions(categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // Top-level answers pass through getAnswer, which drops answers that leave their type's
        // required field empty.
        questions.subscribeBy { questionList ->
            val answers = questionList
                .filter { it.answer != null }
                .mapNotNull { q ->
                    q.answer?.let {
                        getAnswer(it, q)
                    }
                }.toList()
            // The payload order is top-level answers, then sub-question answers, then group
            // answers.
            var formAnswers: List<HrFormAnswer> = answers

            val subAnswers = questionList
                .filter { it.subQuestion?.answer != null }
                .mapNotNull { q ->
                    q.subQuestion?.let { question ->
                        question.answer?.let {
                            // An empty choice list is sent as null, matching how getAnswer and
                            // getGroupAnswer treat it.
                            val option =
                                if (it.multipleChoiceAnswers.isNullOrEmpty()) null else it.multipleChoiceAnswers
                            // This check reads the sub-question's own answerType. An empty
                            // sub-answer choice list is skipped only when the sub-question is
                            // MultipleChoice.
                            if (option == null && question.answerType == Sub.QuestionType.MultipleChoice) {
                                return@let null
                            }
                            // A sub-question answer is keyed by the sub-question's own id, not the
                            // parent question's id.
                            HrFormAnswer(
                                q.subQuestion?.id,
                                question = it.textAnswer,
                                multipleChoiceAnswers = option,
                                imageUrl = it.imageUrl,
                                fileUrl = it.fileUrl,
                                fileName = it.fileName,
                                fileSize = it.fileSize,
                            )
                        }
                    }
                }.toList()
            if (subAnswers.isNotEmpty()) {
                formAnswers = formAnswers + subAnswers
            }

            // This yields one list per question that has group questions. A list can be empty when
            // none of its answers pass getGroupAnswer, and those lists are skipped in the loop
            // below.
            val groupAnswers = questionList
                    .filter { it.groupQuestions != null }
                    .mapNotNull { q ->
                        q.groupQuestions?.let { group ->
                            group.filter { it.answer != null }
                                .mapNotNull {
                                    it.answer?.let { groupAnswer ->
                                        getGroupAnswer(groupAnswer, it)
                                    }
                                }.toList()
                        }
                    }.toList()
            for (groupAnswer in groupAnswers) {
                if (groupAnswer.isNotEmpty()) {
                    formAnswers = merge(formAnswers, groupAnswer)
                }
            }

            userService.saveHrQuestionCategory(categoryId, formAnswers) {
                Log.d("HrFormRepositoryImpl", "${it.data}")
            }
        }
    }

    /**
     * Plain concatenation: the first list comes before the second and duplicates are kept.
     */
    fun <T> merge(first: List<T>, second: List<T>): List<T> {
        return first + second
    }

    /**
     * The upsert is deferred until subscription and runs on whatever scheduler the caller
     * subscribes on.
     */
    override fun saveQuestion(question: Question): Completable {
        return Completable.fromAction {
            hrFormDao.upsert(question)
        }
    }

    /**
     * Unlike updateCategory, no per-type emptiness check is applied here. Every non-null answer is
     * sent, with empty choice lists turned into null. The Completable finishes only when
     * postHrForm calls back.
     */
    override fun submitForm(): Completable {
        return Completable.create { emitter ->
            hrFormDao.getAllQuestionsSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy { questionList ->
                    var answers = questionList.filter { it.answer != null }
                        .mapNotNull { question ->
                            question.answer?.let {
                                HrFormAnswer(
                                    question.id,
                                    question = it.textAnswer,
                                    multipleChoiceAnswers = if (it.multipleChoiceAnswers.isNullOrEmpty()) null else it.multipleChoiceAnswers,
                                    imageUrl = it.imageUrl,
                                    fileUrl = it.fileUrl,
                                    fileName = it.fileName,
                                    fileSize = it.fileSize,
                                )
                            }
                        }.toList()
                    // As in updateCategory, sub-question answers are keyed by the sub-question's
                    // id.
                    val subAnswers = questionList.filter { it.subQuestion?.answer != null }
                        .mapNotNull { question ->
                            question.subQuestion?.let { subQuestion ->
                                subQuestion.answer?.let {
                                    HrFormAnswer(
                                        question.subQuestion?.id,
                                        question = it.textAnswer,
                                        multipleChoiceAnswers = if (it.multipleChoiceAnswers.isNullOrEmpty()) null else it.multipleChoiceAnswers,
                                        imageUrl = it.imageUrl,
                                        fileUrl = it.fileUrl,
                                        fileName = it.fileName,
                                        fileSize = it.fileSize,
                                    )
                                }
                            }
                        }.toList()
                    if (subAnswers.isNotEmpty()) {
                        answers = answers + subAnswers
                    }

                    // mapNotNull keeps one list per question whose group list is not null. That
                    // list may be empty when no group question has an answer.
                    val groupAnswers = questionList.filter { it.groupQuestions != null }
                        .mapNotNull { q ->
                            q.groupQuestions?.filter { it.answer != null }
                                ?.mapNotNull { question ->
                                    question.answer?.let {
                                        HrFormAnswer(
                                            question.id,
                                            question = it.textAnswer,
                                            multipleChoiceAnswers = if (it.multipleChoiceAnswers.isNullOrEmpty()) null else it.multipleChoiceAnswers,
                                            imageUrl = it.imageUrl,
                                            fileUrl = it.fileUrl,
                                            fileName = it.fileName,
                                            fileSize = it.fileSize,
                                        )
                                    }
                                }
                        }
                    // Flattening keeps group answers in question order after the top-level and
                    // sub-question answers.
                    val mergedAnswers = if (groupAnswers.isNotEmpty()) {
                        merge(answers, groupAnswers.flatten())
                    } else {
                        answers
                    }

                    // A failed post fails the submission with its error; any other answer
                    // completes it. Local data is cleared only when data came back.
                    userService.postHrForm(mergedAnswers) { response ->
                        response.data?.let {
                            // The local wipe runs on its own. The submission completes without
                            // waiting for it, and a failed wipe is only logged.
                            deleteAll()
                                .subscribeOn(Schedulers.io())
                                .subscribeBy(onError = { e -> Log.e("HrFormRepositoryImpl", "deleteAll failed", e) })
                        }
                        // A response that carries both data and an error clears the local data and
                        // still fails the submission.
                        response.error?.let { emitter.onError(it) } ?: emitter.onComplete()
                    }
                }
        }
    }

    /**
     * The three deletions run in order: questions, then categories, then strings. The first
     * failure ends the chain, so the later tables are left as they are.
     */
    override fun deleteAll(): Completable {
        return Completable.fromAction { hrFormDao.deleteAllQuestions() }
            .andThen(Completable.fromAction { hrFormDao.deleteAllCategories() })
            .andThen(Completable.fromAction { stringsDao.deleteAll() })
    }

    /**
     * Returns null when the field that the question's type needs is empty, so the answer is left
     * out of the updateCategory payload. For example, a Text question with textAnswer "" gives
     * null, and a Dropdown with an empty choice list gives null. Types not named in these checks
     * pass with whatever fields they hold.
     */
    private fun getAnswer(answer: Answer, question: Question): HrFormAnswer? {
        val multipleChoiceAnswers =
            if (answer.multipleChoiceAnswers.isNullOrEmpty()) null else answer.multipleChoiceAnswers

        // Check if answer is empty when it needs to be answered.
        if (question.answerType == Question.QuestionType.Date
            || question.answerType == Question.QuestionType.Number
            || question.answerType == Question.QuestionType.Text
            || question.answerType == Question.QuestionType.IBAN
            || question.answerType == Question.QuestionType.PhoneNumber
            || question.answerType == Question.QuestionType.Date
            || question.answerType == Question.QuestionType.Email
        ) {
            if (answer.textAnswer.isNullOrEmpty()) {
                return null
            }
        }
        if (question.answerType == Question.QuestionType.MultipleChoice
            || question.answerType == Question.QuestionType.Dropdown
        ) {
            if (multipleChoiceAnswers == null) {
                return null
            }
        }
        if (question.answerType == Question.QuestionType.Dropdown) {
            if (multipleChoiceAnswers == null) {
                return null
            }
        }
        // File answers need a non-empty fileUrl; image answers, checked next, need a non-empty
        // imageUrl.
        if (question.answerType == Question.QuestionType.File) {
            if (answer.fileUrl.isNullOrEmpty()) {
                return null
            }
        }
        if (question.answerType == Question.QuestionType.Image) {
            if (answer.imageUrl.isNullOrEmpty()) {
                return null
            }
        }

        // The answer is keyed by the question's id and keeps the empty-to-null choice list built
        // above.
        return HrFormAnswer(
            question.id,
            question = answer.textAnswer,
            multipleChoiceAnswers = multipleChoiceAnswers,
            imageUrl = answer.imageUrl,
            fileUrl = answer.fileUrl,
            fileName = answer.fileName,
            fileSize = answer.fileSize,
        )
    }

    /**
     * Applies the same per-type emptiness rules as getAnswer, but to a group question and its
     * GroupQuestionAnswer. The resulting HrFormAnswer is keyed by the group question's own id.
     */
    private fun getGroupAnswer(answer: GroupQuestionAnswer, question: GroupQuestion): HrFormAnswer? {
        val multipleChoiceAnswers =
            if (answer.multipleChoiceAnswers.isNullOrEmpty()) null else answer.multipleChoiceAnswers

        // Check if answer is empty when it needs to be answered.
        if (question.answerType == GroupQuestion.QuestionType.Date
            || question.answerType == GroupQuestion.QuestionType.Number
            || question.answerType == GroupQuestion.QuestionType.Text
            || question.answerType == GroupQuestion.QuestionType.IBAN
            || question.answerType == GroupQuestion.QuestionType.PhoneNumber
            || question.answerType == GroupQuestion.QuestionType.Date
            || question.answerType == GroupQuestion.QuestionType.Email
        ) {
            if (answer.textAnswer.isNullOrEmpty()) {
                return null
            }
        }
        // MultipleChoice and Dropdown group answers with no selected options are dropped.
        if (question.answerType == GroupQuestion.QuestionType.MultipleChoice
            || question.answerType == GroupQuestion.QuestionType.Dropdown
        ) {
            if (multipleChoiceAnswers == null) {
                return null
            }
        }
        if (question.answerType == GroupQuestion.QuestionType.File) {
            if (answer.fileUrl.isNullOrEmpty()) {
                return null
            }
        }
        if (question.answerType == GroupQuestion.QuestionType.Image) {
            if (answer.imageUrl.isNullOrEmpty()) {
                return null
            }
        }

        // Only group answers whose required field is filled reach this point and are returned for
        // merging into the category payload.
        return HrFormAnswer(
            question.id,
            question = answer.textAnswer,
            multipleChoiceAnswers = multipleChoiceAnswers,
            imageUrl = answer.imageUrl,
            fileUrl = answer.fileUrl,
            fileName = answer.fileName,
            fileSize = answer.fileSize,
        )
    }
}
