/*
 * Puts the API client and the user-preferences store behind one service for profile, policy,
 * preference, HR form, follower, tutorial, push token and favorites actions. Most methods pass
 * their arguments and callback straight to the matching API call, so results come back only
 * through the completion and the service keeps no state of its own. A few methods touch only the
 * preferences store, such as selecting the active user or the tutorial flags.
 * acceptLatestPolicyVersion chains several steps: fetch the profile, mark the required policy as
 * accepted, store the user as active, then post the user back.
 */
package com.taltaza.io.services

import android.util.Log
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.AnyResponse
import com.taltaza.io.models.FavoriteResponse
import com.taltaza.io.models.HrForm
import com.taltaza.io.models.HrFormAnswer
import com.taltaza.io.models.ManagePreferences
import com.taltaza.io.models.Response
import com.taltaza.io.models.User
import com.taltaza.io.views.activities.TutorialType

/**
 * The getter gets the JVM name userprefs so the generated property getter does not clash with the
 * explicit getUserprefs() below, which has the same JVM signature.
 */
class UserService(@get:JvmName("userprefs") val userprefs: UserPrefsInterface, val api: ApiInterface) {

    fun getUserprefs() = userprefs

    /**
     * Both null ends at the final equality and returns true. Required null with any accepted value
     * returns true. Required 4 with accepted 3 returns false, and required 3 with accepted null
     * returns false.
     */
    fun isLatestPolicyVersionAccepted(user: User): Boolean {
        val required = user.requiredPolicy
        val accepted = user.policyVersionAccepted

        if (required == null && accepted != null) return true

        if (required != null && accepted == null) return false

        return required == accepted
    }

    /**
     * The fetch must finish first, because the posted user is built from the fetched profile. If
     * the response has no data, nothing is selected or saved and completion is never invoked.
     */
    fun acceptLatestPolicyVersion(courseId: Long, completion: (Response<User>) -> Unit) {
        fetchUserdata(courseId) { userResponse ->
            userResponse.data?.let {
                // Copying the required version into the accepted one makes
                // isLatestPolicyVersionAccepted return true for this user.
                it.policyVersionAccepted = it.requiredPolicy
                // The user is stored as active locally before the post is sent, whatever the
                // post's outcome.
                select(it)
                saveUserdata(courseId, it, completion)
            }
        }
    }


    fun fetchUserdata(courseId: Long, completion: (Response<User>) -> Unit) {
        api.getProfile(courseId, completion)
    }

    fun deleteUserdataRequest(user: User, completion: (Response<AnyResponse>) -> Unit) {
        api.postDeleteRequest(user, completion)
    }

    fun saveUserdata(courseId: Long, user: User, completion: (Response<User>) -> Unit) {
        api.postProfile(courseId, user, completion)
    }

    fun saveProfilePicture(
        courseId: Long,
        contentType: String,
        imageUri: String,
        completion: (Response<User>) -> Unit
    ) {
        api.postProfileImage(courseId, contentType, imageUri, completion)
    }

    fun select(user: User) {
        userprefs.saveActiveUser(user)
    }

    /**
     * Passing null clears the stored active user.
     */
    fun unSelect() {
        userprefs.saveActiveUser(null)
    }

    fun fetchManagePreferences(completion: (Response<ManagePreferences>) -> Unit) {
        api.getManagePreferences(completion)
    }

    /**
     * Writes only to the local preferences store and makes no request. postManagePreferences is
     * the method that sends a preference to the API.
     */
    fun SaveManagePreferences(managePreferences: ManagePreferences) {
        android.util.Log.v(
            "user_preferences",
            "called for saved user_preferences"
        )
        userprefs.saveManagePreferences(managePreferences = managePreferences)
    }

    fun postManagePreferences(
        showCompletedChecklistItems: Boolean,
        completion: (Response<ManagePreferences>) -> Unit
    ) {
        api.postManagePreferences(showCompletedChecklistItems, completion)
    }

    fun getHrForm(courseId: Long, completion: (Response<HrForm>) -> Unit) {
        api.getHrForm(courseId, completion = { completion(it) })
    }

    fun postHrForm(answers: List<HrFormAnswer>, completion: (Response<Any?>) -> Unit) {
        api.postHrForm(answers, completion = { completion(it) })
    }

    fun saveHrQuestionCategory(
        categoryId: Long,
        answers: List<HrFormAnswer>,
        completion: (Response<Any>) -> Unit
    ) {
        api.saveHrFormCategory(categoryId, answers, completion = { completion(it) })
    }

    fun savePhotoHrQuestion(
        questionId: Long,
        image: String,
        contentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        api.saveHrFormImageQuestion(questionId, image, contentType, completion = { completion(it) })
    }

    fun saveFileHrQuestion(
        questionId: Long,
        path: String,
        contentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        api.saveHrFormFileQuestion(questionId, path, contentType, completion = { completion(it) })
    }

    fun removeFileHrQuestion(
        questionId: Long,
        path: String,
        contentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        api.removeHrFormFileQuestion(
            questionId, path, contentType,
            completion = { completion(it) })
    }

    fun getFollowers(completion: (Response<List<User>?>) -> Unit) {
        api.getFollowers(completion = { completion(it) })
    }

    fun setUserHasSeenTutorial(tutorialIsSeen: Boolean, type: TutorialType) {
        userprefs.setUserHasSeenTutorial(tutorialIsSeen, type)
    }

    /**
     * Reads the per-type flag written by setUserHasSeenTutorial.
     */
    fun hasUserSeenTutorial(type: TutorialType): Boolean = userprefs.hasUserSeenTutorial(type)

    fun checkListInfoPopupSeen(courseId: Long, completion: (Response<AnyResponse>) -> Unit) {
        api.checkListInfoPopupSeen(completion = { completion(it) })
    }

    fun unlinkPushId(token: String, completion: (Response<AnyResponse>) -> Unit) {
        // Logs the response's error, which prints "null" when there is none, and then forwards the
        // response unchanged.
        api.unlinkPushId(token = token, completion = {
            Log.i("unlinkPushId", it.error.toString())
            completion(it)
        })
    }

    // Only registers the push token while the user is authenticated
    fun updatePushId(token: String, locale: String) {
        if (userprefs.authentication != null) {
            // The result is only logged, and no caller is told of success or failure.
            api.postUpdatePushId(token, locale, completion = {
                Log.i("updatePushId", it.error.toString())
            })
        }
    }

    fun getFavoritePages(
        courseId: Long,
        searchTerm: String?,
        completion: (Response<List<FavoriteResponse>>) -> Unit
    ) {
        // A null searchTerm is passed through as is to the API.
        api.getFavoritePages(courseId, searchTerm) { completion(it) }
    }
}
