package com.taltaza.io.services

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.models.ManagerIntroduction
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireChapter
import com.taltaza.io.models.NewHireList
import com.taltaza.io.models.NewHireStory
import com.taltaza.io.models.Response
import com.taltaza.io.models.TipsAndTricksResponse
import com.taltaza.io.models.User

import okhttp3.ResponseBody

/**
 * Every method is a plain pass-through to ApiInterface, with no caching, retries or error mapping.
 * The completion callback is handed on unchanged, so when and on which thread it runs is decided
 * by the ApiInterface implementation, not here.
 */
class ManagerService(val api: ApiInterface) {

    /**
     * Adds a new hire with the specified ID.
     *
     * @param newHireId The ID of the new hire to be added.
     * @param completion The callback function to be executed upon completion of the operation.
     *        The callback function receives a [Response] object containing information about the operation's success or failure.
     */
    fun addNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit) {
        api.addNewHire(newHireId, completion)
    }

    /**
     * Get information and progress of a specific new hire.
     *
     * @param newHireId The ID of the new hire to get information and progress for.
     * @param completion A function to handle the response, containing information about the new hire's progress.
    */
    fun getProfileNewHire(newHireId: Long, completion: (Response<NewHire?>) -> Unit) {
        api.getProfileNewHire(newHireId, completion)
    }

    /**
     * Get a list of new hires based on a search term.
     *
     * @param searchTerm The search term used to filter new hires.
     * @param completion A function to handle the response, containing a list of NewHires matching the search criteria.
    */
    fun getNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit) {
        api.getNewHires(searchTerm, completion)
    }

    /**
     * Get a list of confirmed new hires based on a search term with pagination.
     *
     * @param searchTerm The search term used to filter new hires.
     * @param page The page number for pagination of results.
     * @param completion A function to handle the response, containing the list of confirmed new hires.
    */
    fun getConfirmedNewHires(searchTerm: String, page: Int?, completion: (Response<NewHireList>) -> Unit) {
        // page is nullable and forwarded as is. Any meaning of a null page is defined by the API
        // layer, not by this class.
        api.getConfirmedNewHires(searchTerm, page, completion)
    }

    /**
     * Get a list of pending new hires based on a search term with pagination.
     *
     * @param searchTerm The search term used to filter pending new hires.
     * @param page The page number for pagination of results.
     * @param completion A function to handle the response, containing the list of pending new hires.
    */
    fun getPendingNewHires(searchTerm: String, page: Int?, completion: (Response<NewHireList>) -> Unit) {
        // This mirrors getConfirmedNewHires. It takes the same argument shape and returns the same
        // NewHireList type, so the two differ only in which API call they make.
        api.getPendingNewHires(searchTerm, page, completion)
    }

    /**
     * Get a list of all new hires based on a search term.
     *
     * @param searchTerm The search term used to filter new hires.
     * @param completion A function to handle the response, containing a list of all new hires.
    */
    fun getAllNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit) {
        // getNewHires and this method share a signature and a result type but call different API
        // methods. Keep them distinct when refactoring.
        api.getAllNewHires(searchTerm, completion)
    }

    /**
     * Resend an introduction for a new hire.
     *
     * @param newHireId The ID of the new hire for whom the introduction is resent.
     * @param completion A function to handle the response, indicating whether the introduction was successfully resent.
    */
    fun resendIntroduction(newHireId: Long, completion: (Response<ResponseBody>) -> Unit) {
        api.resendIntroduction(newHireId, completion)
    }

    /**
     * Forward a new hire process to an existing manager.
     *
     * @param newHireId The ID of the new hire.
     * @param managerId The ID of the manager to whom the process is forwarded.
     * @param eventType The type of event being forwarded.
     * @param completion A function to handle the response, indicating whether the process was successfully forwarded.
    */
    fun forwardToExistingManager(newHireId: Long, managerId: Long, eventType: String, completion: (Response<ResponseBody>) -> Unit) {
        // eventType is forwarded unchanged as a free-form String. Any check of its value happens
        // behind ApiInterface.
        api.forwardToExistingManager(newHireId, managerId, eventType, completion)
    }

    /**
     * Forward a new hire process to a new manager.
     *
     * @param newHireId The ID of the new hire.
     * @param email The email address of the new manager.
     * @param firstName The first name of the new manager.
     * @param lastName The last name of the new manager.
     * @param eventType The type of event being forwarded.
     * @param completion A function to handle the response, indicating whether the process was successfully forwarded.
    */
    fun forwardToNewManager(newHireId: Long, email: String, firstName: String, lastName: String, eventType: String, completion: (Response<ResponseBody>) -> Unit) {
        // The new manager's details are passed as separate Strings in the order email, firstName,
        // lastName. Keep this order aligned with api.forwardToNewManager, because a swap still
        // type-checks.
        api.forwardToNewManager(newHireId, email, firstName, lastName, eventType, completion)
    }

    /**
     * Get a list of available managers.
     *
     * @param completion A function to handle the response, containing a list of available managers.
    */
    fun getAvailableManagers(completion: (Response<List<User>>) -> Unit) {
        api.getAvailableManagers(completion)
    }

    /**
     * Delete a new hire.
     *
     * @param newHireId The ID of the new hire to be deleted.
     * @param completion A function to handle the response, indicating whether the new hire was successfully deleted.
     */
    fun deleteNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit) {
        api.deleteNewHire(newHireId, completion)
    }

    /**
     * Confirm the invitation of a new hire.
     *
     * @param newHireId The ID of the new hire to confirm the invitation for.
     * @param acceptInvitation Indicates whether the invitation is accepted or not (true/false).
     * @param sendIntroduction Indicates whether the introduction should be sent.
     * @param completion A function to handle the response, indicating whether the invitation was successfully confirmed.
     */
    fun confirmNewHireInvitation(newHireId: Long, acceptInvitation: Boolean, sendIntroduction: Boolean, completion: (Response<ResponseBody>) -> Unit) {
        // acceptInvitation and sendIntroduction are adjacent Booleans, so a swapped pair still
        // compiles. Keep their order in line with api.confirmNewHireInvitation.
        api.confirmNewHireInvitation(newHireId, acceptInvitation, sendIntroduction, completion)
    }

    /**
     * Get the manager's own introduction data.
     *
     * @param completion A function to handle the response, containing the introduction data.
     */
    fun getMyIntroduction(completion: (Response<ManagerIntroduction?>) -> Unit) {
        api.getMyIntroduction(completion)
    }

    /**
     * Get new hire stories for a specific new hire.
     *
     * @param userId The ID of the new hire's user.
     * @param courseId The ID of the course whose stories are retrieved.
     * @param completion A callback function that receives the list of new hire stories.
     */
    fun getNewHireStories(userId: Long, courseId: Long, completion: (Response<List<NewHireStory>>) -> Unit) {
        // userId and courseId are both Long and are passed in the same order the API declares
        // them. Swapping them type-checks but queries the wrong records.
        api.getNewHireStories(userId, courseId, completion)
    }

    /**
     * Get new hire chapters for a specific new hire.
     *
     * @param userId The ID of the new hire's user.
     * @param storyId The ID of the story whose chapters are retrieved.
     * @param completion A callback function that receives the list of new hire chapters.
     */
    fun getNewHireChapters(userId: Long, storyId: Long, completion: (Response<List<NewHireChapter>>) -> Unit) {
        // As with stories, userId comes before storyId. Both are Long, so the order is the only
        // guard.
        api.getNewHireChapters(userId, storyId, completion)
    }

    /**
     * Saves the manager's introduction data.
     *
     * @param contentType The content type of the attached media (optional).
     * @param uri The URI of the attached media (optional).
     * @param myIntroductionTitle The introduction title (optional).
     * @param myIntroductionText The introduction text (optional).
     */
    fun saveMyIntroduction(contentType: String?, uri: String?, myIntroductionTitle: String?, myIntroductionText: String?, completion: (Response<ResponseBody>) -> Unit) {
        // The parameter order here differs from postMyIntroduction: this method takes contentType,
        // uri, title, text, but the API call takes title, text, uri, contentType. All four are
        // String?, so the compiler will not catch a swap. Reordering either list without the other
        // sends the media type as the title, or similar.
        api.postMyIntroduction(myIntroductionTitle, myIntroductionText, uri, contentType, completion)
    }

    /**
     * Gets a List of "Tips & Tricks" articles for a given language.
     *
     * @param languageId ISO 639-1 language code.
     * @param search return only articles containing specific keyword.
     */
    fun getTipsAndTricks(languageId: String, search: String, completion: (Response<TipsAndTricksResponse>) -> Unit) {
        api.getTipsAndTricks(languageId, search, completion)
    }
}
