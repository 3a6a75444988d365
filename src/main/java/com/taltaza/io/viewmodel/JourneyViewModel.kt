package com.taltaza.io.viewmodel

import androidx.lifecycle.i0_2
import androidx.lifecycle.w_2

import com.taltaza.io.models.Story
import com.taltaza.io.services.StoryService

class JourneyViewModel(val storyService: StoryService) : i0_2() {

    private val stories = w_2<List<Story>>()
    private val loading = w_2<Boolean>()

    fun getStories() = this.stories
    fun getLoading() = this.loading

    /**
     * The no-argument overload returns the observable list. This one starts a fetch whose data
     * replaces it.
     */
    fun getStories(courseId: Long) {
        this.loading.value = true

        this.storyService.fetchStories(courseId) {
            it.data?.let {
                this.stories.value = it
                this.loading.value = false
            }
        }
    }

}
