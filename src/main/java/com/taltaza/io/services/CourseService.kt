/*
 * Wraps the remote API for courses, languages, organizations and notifications, handing each
 * result to a caller-supplied callback. The selected course kept in userPrefs is the state these
 * methods share: getCourse, updateCourse and setLanguage overwrite it with a freshly fetched
 * course, and selectOrganization overwrites it with a course built from the organization.
 * setLanguage nests a course refetch inside the language request, so the caller hears back only
 * after both calls have returned.
 */
package com.taltaza.io.services

import android.util.Log
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseSearchItem
import com.taltaza.io.models.LanguageTaltaza
import com.taltaza.io.models.NotificationsResponse
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Response
import okhttp3.ResponseBody

class CourseService(val userPrefs: UserPrefsInterface, val api: ApiInterface) {

    fun searchCourse(
        courseId: Long,
        query: String,
        completion: (response: Response<CourseSearchItem>) -> Unit
    ) = api.searchCourse(courseId, query, completion)

    fun fetchLanguages(
        courseId: Long,
        completion: (response: Response<List<LanguageTaltaza>>) -> Unit
    ) = api.getLanguages(courseId, completion)

    fun getCoursesFromOrganization(
        organizationId: Long,
        completion: (courseResponse: List<Course>) -> Unit
    ) {
        api.getCourses { response ->
            val courses = response.data?.filter { it.organizationId == organizationId } ?: listOf()
            completion(courses)
        }
    }

    fun select(course: Course) = userPrefs.saveSelectedCourse(course)
    /**
     * Saving null is how the selection is cleared; the same preference call both stores and
     * removes the selected course.
     */
    fun unSelect() = userPrefs.saveSelectedCourse(null)

    fun setLanguage(
        courseId: Long,
        countryCode: String,
        completion: (response: Response<LanguageTaltaza>) -> Unit
    ) {
        api.postSetLanguage(
            courseId,
            countryCode,
        ) { response ->
            api.getCourse(courseId) { updateCourseResponse ->
                updateCourseResponse.data?.also { updatedCourse ->
                    select(updatedCourse)
                }
                // The caller gets the language response, not the course response, and gets it
                // whether or not the refetch returned a course.
                completion(response)
            }
        }
    }

    fun selectCourseAnalytics(course: Course) {
        // The response is ignored, so callers get no signal of success or failure;
        // MOBILE_DEVICE_ENUM is sent as the device type.
        api.postCourseAnalytics(
            course.id,
            MOBILE_DEVICE_ENUM
        ) { response -> /* Nothing to do */ }
    }

    fun fetch(completion: (response: Response<List<Course>>) -> Unit) = api.getCourses(completion)

    fun getCourse(courseId: Long, completion: (response: Response<Course?>) -> Unit) {
        api.getCourse(courseId) { response ->
            response.data?.also { updatedCourse ->
                select(updatedCourse)
            }
            completion(response)
        }
    }

    fun updateCourse(
        course: Course,
        completion: (response: Response<Course?>) -> Unit
    ) {
        // Only the course's id is used; its other fields are ignored in favour of the fetched
        // copy.
        api.getCourse(course.id) { response ->
            response.data?.also { updatedCourse ->
                select(updatedCourse)
            }
            completion(response)
        }
    }

    fun getNotifications(completion: (response: Response<NotificationsResponse>) -> Unit) {
        api.getCourseNotifications { response ->
            completion(response)
        }
    }

    fun getOrganizations(completion: (response: Response<List<Organization>>) -> Unit) {
        api.getOrganizations { response -> completion(response) }
    }

    fun selectOrganization(
        organizationId: Long,
        completion: (response: Response<Organization?>) -> Unit
    ) {
        api.selectOrganization(organizationId) { organizationResponse ->
            organizationResponse.data?.also { organization ->
                select(Course.createFakeCourseForManagersWithoutCourses(organization))
                completion(organizationResponse)
            }
        }
    }

    fun saveCourseRating(
        courseId: Int,
        rating: Int,
        completion: (response: Response<ResponseBody>) -> Unit
    ) {
        api.postCourseRating(courseId, rating, completion)
    }

    fun markNotificationAsSeen(notificationId: Long) {
        api.putNotificationAsSeen(notificationId) { response ->
            val data = response.data
            // The check runs only when data is present and ignores case, so "marked as read"
            // passes; a null response logs nothing.
            if (data != null && !data.data.equals("Marked as read", ignoreCase = true)) {
                Log.w("CourseService", "The expected message is different")
            }
        }
    }

    fun markNotificationAsConfirmed(notificationId: Long) {
        api.putNotificationAsConfirmed(notificationId) { response ->
            val data = response.data
            // Same rule as markNotificationAsSeen, checked against the confirmation message.
            if (data != null && !data.data.equals("Marked as confirmed", ignoreCase = true)) {
                Log.w("CourseService", "The expected message is different")
            }
        }
    }

    companion object {
        const val MOBILE_DEVICE_ENUM = 2
    }
}
