/*
 * Loads course notifications into LiveData and toggles a loading flag around the request. Marking
 * a notification as confirmed or seen is passed straight to the course service with no callback
 * and no state change here.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.taltaza.io.data.networking.RequestException
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.services.CourseService

class NotificationsViewModel(private val courseService: CourseService) : ViewModel() {
    val notifications = MutableLiveData<List<CourseNotification>>()
    val loading = MutableLiveData<Boolean>()
    val notificationsTitle = MutableLiveData<String>()

    fun getNotifications() {
        // Reset to false in the callback whatever the outcome, so the flag covers one request at a
        // time.
        loading.value = true

        courseService.getNotifications { response ->
            when {
                response.data != null -> {
                    notifications.value = response.data.notifications
                    notificationsTitle.value = response.data.title
                }
                // A "Course not found" error (compared ignoring case) publishes an empty list. Any
                // other error leaves notifications and the title unchanged.
                response.error is RequestException && (response.error as RequestException).response?.error?.equals(
                    "Course not found",
                    true
                ) == true -> notifications.value = listOf()
            }

            loading.value = false
        }
    }

    fun markNotificationAsConfirmed(notificationId: Long) {
        courseService.markNotificationAsConfirmed(notificationId)
    }

    fun markNotificationAsSeen(notificationId: Long) {
        courseService.markNotificationAsSeen(notificationId)
    }

}
