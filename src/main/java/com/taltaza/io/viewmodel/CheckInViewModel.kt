/*
 * Serves a course check-in screen by loading stories, followers, course data and HR form progress,
 * and publishing each result through LiveData fields that the screen observes. Each public method
 * starts one load, and its callback or subscription writes the outcome into one or more of those
 * fields. Service callbacks ignore responses whose data is null, so the field keeps its previous
 * value. The HR form load is the only Rx stream here and is added to the base class's disposables.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData

import com.taltaza.io.data.db.models.hr_form.Category
import com.taltaza.io.data.repository.HrFormRepository
import com.taltaza.io.models.AnyResponse
import com.taltaza.io.models.Course
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story
import com.taltaza.io.models.User
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.StoryService
import com.taltaza.io.services.UserService
import com.taltaza.io.util.SingleLiveEvent
import com.taltaza.io.viewmodel.base.RxViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlin.math.roundToInt

class CheckInViewModel(
    private val storyService: StoryService,
    private val courseService: CourseService,
    private val userService: UserService,
    private val hrFormRepository: HrFormRepository
) : RxViewModel() {
    /**
     * Holds at most three stories, with unfinished ones first and finished ones used to fill the
     * rest; see getUnfinishedStories.
     */
    val unfinishedStories = MutableLiveData<List<Story>>()
    val allStoriesFinished = MutableLiveData<Boolean>()
    val loadingYourStories = MutableLiveData<Boolean>()
    val followers = MutableLiveData<List<User>>()
    val course = MutableLiveData<Course>()
    /**
     * Receives only the course's userProgress from getLatestProgress, while course holds the whole
     * object from getCourse.
     */
    val updatedProgress = MutableLiveData<Int>()
    
    // HR Form related properties
    val hrFormAvailable = SingleLiveEvent<Boolean>()
    /**
     * One entry per category with at least one question, in the repository's category order.
     */
    val hrFormProgress = MutableLiveData<List<HrFormProgress>>()

    /**
     * Clears every stored HR form through the repository, not only the form of one course.
     */
    fun checkInHrFormNeedsToBeDeleted() {
        hrFormRepository.deleteAll()
    }

    /**
     * Two calls run in sequence: the user's data is fetched and selected again only after the
     * server returns non-null data for the popup-seen call.
     */
    fun checkListInfoPopupSeen(courseId: Long) {
        val callBack: (Response<AnyResponse>) -> Unit = { response ->
            if (response.data != null) {
                userService.fetchUserdata(
                    courseId = courseId,
                    completion = { callBackResponse ->
                        val data = callBackResponse.data
                        if (data != null) {

                            userService.select(data)
                        }
                    } )
            }
        }
        userService.checkListInfoPopupSeen(
            courseId = courseId,
            completion = callBack
        )
    }

    fun getCourse(courseId: Long) {
        val callBack: (Response<Course?>) -> Unit = { response ->
            if (response.data != null) {
                course.value = response.data
            }
        }
        courseService.getCourse(
            courseId = courseId,
            completion = callBack
        )
    }

    fun getFollowers() {
        val callBack: (Response<List<User>?>) -> Unit = { response ->
            if (response.data != null) {
                followers.value = response.data
            }
        }
        userService.getFollowers(completion = callBack)
    }
    
    /**
     * Runs again on every emission from the repository, so the availability and progress values
     * follow later changes to the stored form.
     */
    fun getHRForm(courseId: Long) {
        val categoriesObservable = hrFormRepository.getHrForm(courseId = courseId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        categoriesObservable.subscribeBy(
            onNext = { categories ->
                if (categories.isNotEmpty() && categoriesHaveQuestions(categories)) {
                    hrFormAvailable.value = true
                    val hrFormProgressList = mutableListOf<HrFormProgress>()
                    categories.forEach { category ->
                        val categoryQuestionsSize = category.questions?.size ?: 0
                        val answeredQuestions = category.questions?.filter { 
                            it.answer?.hasBeenAnswered() == true 
                        }?.size ?: 0
                        
                        if (categoryQuestionsSize != 0) {
                            // Example: 2 of 3 questions answered gives 66.67, which rounds to 67.
                            val progressPercentage = ((answeredQuestions.toFloat() / categoryQuestionsSize * 100).roundToInt())
                            hrFormProgressList.add(
                                HrFormProgress(
                                    progress = progressPercentage,
                                    sectionName = category.title,
                                    sectionId = category.id
                                )
                            )
                        }
                    }
                    hrFormProgress.value = hrFormProgressList
                } else {
                    hrFormAvailable.value = false
                }
            }
        ).addTo(disposables)
    }
    
    /**
     * all is true for an empty list, so the caller checks isNotEmpty first.
     */
    private fun categoriesHaveQuestions(categories: List<Category>): Boolean {
        return categories.all { !it.questions.isNullOrEmpty() }
    }

    fun getLatestProgress(courseId: Long) {
        courseService.getCourse(
            courseId = courseId,
            completion = { resource ->
                resource.data?.let { course ->
                    updatedProgress.value = course.userProgress
                }
            }
        )
    }

    /**
     * Publishes up to three stories. Example: progress values 100, 40, 80 and 100 give the
     * unfinished stories 80 and 40, sorted highest first, then one finished story, taken in
     * fetched order.
     */
    fun getUnfinishedStories(courseId: Long) {
        loadingYourStories.value = true
        val callback: (Response<List<Story>>) -> Unit = { resource ->
            resource.data?.let { stories ->
                val storiesNotFinished = stories.filter { it.progress != 100 }.sortedByDescending { it.progress }

                val unfinishedStoriesList = mutableListOf<Story>()

                if (storiesNotFinished.isNotEmpty()) {
                    unfinishedStoriesList.addAll(storiesNotFinished.take(3))
					allStoriesFinished.value = false
                } else {
                    // Also true when the fetched list is empty, in which case the published list
                    // is empty too.
                    allStoriesFinished.value = true
                }

                if (unfinishedStoriesList.size < 3) {
                    val finishedStories = stories.filter { it.progress == 100 }

                    unfinishedStoriesList.addAll(finishedStories.take(3 - unfinishedStoriesList.size))
                }

                unfinishedStories.value = unfinishedStoriesList
            }
            loadingYourStories.value = false
        }
        storyService.fetchStories(
            courseId = courseId,
            completion = callback
        )
    }
}
