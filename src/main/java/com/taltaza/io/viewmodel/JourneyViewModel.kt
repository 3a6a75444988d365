/*
 * Loads a course's stories through StoryService into LiveData and raises a loading flag while the
 * request runs.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.Story
import com.taltaza.io.services.StoryService

class JourneyViewModel(val storyService: StoryService) : ViewModel() {

    private val stories = MutableLiveData<List<Story>>()
    private val loading = MutableLiveData<Boolean>()

    fun getStories() = this.stories
    fun getLoading() = this.loading

    /**
     * When the response has no data, the previous stories stay in place and only loading is
     * cleared.
     */
    fun getStories(courseId: Long) {
        this.loading.value = true

        this.storyService.fetchStories(courseId) {
            it.data?.let {
                this.stories.value = it
            }
            this.loading.value = false
        }
    }

}
