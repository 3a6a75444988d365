/*
 * Loads an HR form's categories and submit-page strings from a repository, checks whether its
 * mandatory questions are answered, uploads or removes question files and photos through
 * UserService, and submits the form, exposing each result as LiveData. Repository calls run on the
 * io scheduler, deliver on the main thread, and are added to the disposables inherited from
 * RxViewModel. Upload results either go into shared fields (imageUrl, fileUrl, fileName, fileSize)
 * or become a new Answer that is attached to the Question and persisted through
 * saveQuestion(question). The loading flag is shared by removeGroupFile, saveFile, savePhoto and
 * submitForm.
 */
package com.taltaza.io.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.taltaza.io.data.db.models.hr_form.Answer
import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.db.models.hr_form.Question
import com.taltaza.io.data.repository.HrFormRepository
import com.taltaza.io.data.repository.HrFormRepositoryImpl
import com.taltaza.io.services.UserService
import com.taltaza.io.viewmodel.base.RxViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date

class HrFormViewModel(
    val context: Context,
    val userService: UserService
) : RxViewModel() {
    /**
     * The repository is built here from the same context and userService, so this ViewModel and
     * the repository use one UserService.
     */
    private var repository: HrFormRepository = HrFormRepositoryImpl(context, userService)
    val questions = MutableLiveData<List<Category>>()
    /**
     * Only the no-argument saveQuestion() sets this, and only to true, so observers get it as a
     * signal rather than a state.
     */
    val saveQuestion = MutableLiveData<Boolean>()

    val formIsSubmitted = MutableLiveData<Boolean>()

    val loading = MutableLiveData<Boolean>()

    val formIsReady = MutableLiveData<Boolean>()

    val submitPageTitle = MutableLiveData<String>()

    val submitPageDescription = MutableLiveData<String>()

    val imageUrl = MutableLiveData<String>()

    val fileUrl = MutableLiveData<String>()

    val fileName = MutableLiveData<String>()

    val fileSize = MutableLiveData<String>()

    /**
     * A separate progress flag that only saveFileQuestion sets, so it never touches loading.
     */
    val fileLoader = MutableLiveData<Boolean>()

    /**
     * Counts mandatory questions whose answer is non-null and reports hasBeenAnswered as true.
     * With 3 mandatory questions and 2 answered, 2 != 3 gives false. With no mandatory questions,
     * 0 == 0 gives true.
     */
    private fun checkIfAllTheMandatoryQuestionsAreFilled(questions: List<Question>): Boolean {
        val mandatoryQuestions = questions.filter { question -> question.mandatory }

        return mandatoryQuestions.filter { it.answer?.hasBeenAnswered() == true }.size == mandatoryQuestions.size

    }

    /**
     * Fetches the questions again rather than reading the questions LiveData. No error handler is
     * given, so formIsReady keeps its old value on failure.
     */
    fun checkIfFormIsReadyToBeSubmitted() {
        repository.getQuestions().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { questions ->
                    formIsReady.value = checkIfAllTheMandatoryQuestionsAreFilled(questions)
                }
            ).addTo(disposables)
    }

    /**
     * Sets the flag without running the mandatory-question check.
     */
    fun forceMarkReadyTobeSubmitted() {
        formIsReady.value = true
    }

    /**
     * getHrForm emits through onNext, so each emission replaces the categories. Null results are
     * skipped and the last value stays.
     */
    fun getQuestions(courseId: Long) {
        repository.getHrForm(courseId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onNext = { result ->
                    result?.let { questions.value = it }
                }
            ).addTo(disposables)
    }

    /**
     * Looks up two fixed keys and uses the first match for each. If a key is absent, its LiveData
     * keeps the value it had before.
     */
    fun getSubmitPageStrings() {

        repository.getSubmitPageStrings().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onSuccess = { strings ->
                    val title = strings.filter { it.key.equals("hr_form_submit_form_title") }
                    if (!title.isNullOrEmpty())
                        submitPageTitle.value = title[0].value

                    val description =
                        strings.filter { it.key.equals("hr_form_submit_form_description") }
                    if (!description.isNullOrEmpty())
                        submitPageDescription.value = description[0].value
                }
            ).addTo(disposables)
    }


    /**
     * On a response with data, the answer is replaced by one with every content field null and the
     * current date, then persisted. With no data, the question is left unchanged.
     */
    fun removeFileQuestion(question: Question, path: String, contentType: String) {
        userService.removeFileHrQuestion(question.id, path, contentType) {
            it.data?.let {
                val answer = Answer(
                    answerText = null,
                    date = Date(),
                    fileName = null,
                    imageUrl = null,
                    fileUrl = null,
                    fileSize = null,
                    option = null
                )
                question.answer = answer
                saveQuestion(question)
            }

        }

    }
    /**
     * Unlike removeFileQuestion, this publishes the file fields the response returns instead of
     * changing an Answer.
     */
    fun removeGroupFile(questionId: Long,path: String, contentType: String) {
        loading.value = true
        userService.removeFileHrQuestion(questionId, path, contentType) {
            it.data?.let {

                fileUrl.value = it.fileUrl
                fileName.value = it.fileName
                fileSize.value = it.fileSize

                loading.value = false

            }
            // This runs whether or not data came back, so the spinner is also cleared on a failed
            // call.
            loading.value = false
        }
    }
    fun saveFile( questionId: Long,path: String, contentType: String) {
        loading.value = true
        userService.saveFileHrQuestion(questionId, path, contentType) {
            it.data?.let {
                fileUrl.value = it.fileUrl
                fileName.value = it.fileName
                fileSize.value = it.fileSize

                loading.value = false
            }
            loading.value = false
        }
    }
    /**
     * fileLoader is cleared before data is checked, so it goes off even when the upload returns
     * nothing.
     */
    fun saveFileQuestion(question: Question, path: String, contentType: String) {
        fileLoader.value = true
        userService.saveFileHrQuestion(question.id, path, contentType) {
            fileLoader.value = false

            it.data?.let {


                val answer = Answer(
                    answerText = null,
                    date = Date(),
                    fileName = it.fileName,
                    imageUrl = null,
                    fileUrl = it.fileUrl,
                    fileSize = it.fileSize,
                    option = null
                )
                question.answer = answer

                saveQuestion(question)

            }
        }
    }

    /**
     * Only imageUrl is published. No Answer is created or saved.
     */
    fun savePhoto(questionId: Long, imageUri: String, contentType: String) {
        loading.value = true
        userService.savePhotoHrQuestion(questionId, imageUri, contentType) {
            it.data?.let {
                imageUrl.value = it.imageUrl
                loading.value = false
            }
            loading.value = false
        }
    }

    /**
     * Unlike savePhoto, this sets no loading flag while the upload runs.
     */
    fun savePhotoQuestion(question: Question, imageUri: String, contentType: String) {
        userService.savePhotoHrQuestion(question.id, imageUri, contentType) {
            it.data?.let {

                val answer = Answer(
                    answerText = null,
                    date = Date(),
                    fileName = null,
                    imageUrl = it.imageUrl,
                    fileUrl = null,
                    fileSize = null,
                    option = null
                )
                question.answer = answer

                saveQuestion(question)
            }
        }
    }

    /**
     * This only signals observers and persists nothing. Compare it with the overload below.
     */
    fun saveQuestion() {
        saveQuestion.value = true
    }

    /**
     * The completion handler is empty, so no LiveData reports whether the save finished.
     */
    fun saveQuestion(question: Question) {

        repository.saveQuestion(question).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                }
            ).addTo(disposables)
    }


    fun submitForm() {

        loading.value = true
        // formIsSubmitted changes only when the submission completes; loading is cleared when it
        // completes or fails.
        repository.submitForm().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                    formIsSubmitted.value = true
                    loading.value = false
                },
                onError = {
                    loading.value = false
                }
            ).addTo(disposables)
    }

    /**
     * Passes the call straight to the repository. Nothing here observes a result or updates
     * LiveData.
     */
    fun updateCategory(categoryId: Long) {

        repository.updateCategory(categoryId)
    }

}
