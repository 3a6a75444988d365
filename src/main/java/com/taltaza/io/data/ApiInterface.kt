/*
 * Declares the app's server operations as one callback contract. Each method takes its inputs plus
 * a trailing completion function and returns nothing, so every result arrives only through the
 * Response passed to that function. The interface fixes just the parameter types and the payload
 * type each call yields; transport and threading belong to the implementation. The calls cover
 * courses, stories, chapters and pages, checklists, HR forms, leaderboards, new-hire management,
 * messaging, notifications, login, SSO and two-factor steps. Several payload types are nullable,
 * so callers must handle a response that carries no data.
 */
package com.taltaza.io.data

import com.taltaza.io.models.AccountResponse
import com.taltaza.io.models.AnyResponse
import com.taltaza.io.models.Authentication
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseSearchItem
import com.taltaza.io.models.FavoriteResponse
import com.taltaza.io.models.HrForm
import com.taltaza.io.models.HrFormAnswer
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.LanguageTaltaza
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.LeaderboardProfile
import com.taltaza.io.models.ManagePreferences
import com.taltaza.io.models.ManagerChecklistResponse
import com.taltaza.io.models.ManagerIntroduction
import com.taltaza.io.models.NewGroupResponse
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireChapter
import com.taltaza.io.models.NewHireList
import com.taltaza.io.models.NewHireStory
import com.taltaza.io.models.NotificationUpdateResponse
import com.taltaza.io.models.NotificationsResponse
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Page
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.Response
import com.taltaza.io.models.SsoInfo
import com.taltaza.io.models.Story
import com.taltaza.io.models.TipsAndTricksResponse
import com.taltaza.io.models.TwoFactorAuthResponse
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.MessageRequest
import com.taltaza.io.models.messages.MessageResponse
import com.taltaza.io.models.messages.MessagesResponse
import com.taltaza.io.models.messages.UserConversationsResponse
import com.taltaza.io.models.pusher.PusherAuthorizationResponse

import okhttp3.ResponseBody

/**
 * The completion function is the last parameter of every method, so callers can write it as a
 * trailing lambda after the parenthesized arguments.
 */
interface ApiInterface {

    fun getCourses(completion: (Response<List<Course>>) -> Unit)

    fun getCheckLists(courseId: Long, completion: (Response<ChecklistResponse>) -> Unit)

    fun getPages(chapterId: Long, completion: (Response<List<Page>>) -> Unit)

    fun getOrganizations(completion: (Response<List<Organization>>) -> Unit)

    /**
     * Yields the same Authentication type as postSsoLogin, so password and SSO logins can feed one
     * handling path.
     */
    fun postLogin(username: String, password: String, completion: (Response<Authentication>) -> Unit)

    /**
     * The payload is nullable, so a completed call may still deliver no Organization.
     */
    fun selectOrganization(organizationId: Long, completion: (Response<Organization?>) -> Unit)

    fun getCourse(courseId: Long, completion: (Response<Course?>) -> Unit)

    /**
     * Both reading and posting the profile are scoped by a course id, so one user can have a
     * different profile per course.
     */
    fun getProfile(courseId: Long, completion: (Response<User>) -> Unit)

    fun getProfileNewHire(newHireId: Long, completion: (Response<NewHire?>) -> Unit)

    fun getManagerCheckLists(completion: (Response<ManagerChecklistResponse>) -> Unit)

    /**
     * Yields the whole ManagerChecklistResponse after a change, while postSetCheckListItem yields
     * a List of CheckListItem, so the two screens refresh from differently shaped results.
     */
    fun postSetManagerChecklistItem(checklistItemId: Long, newHireId: Long, checked: Boolean, completion: (Response<ManagerChecklistResponse>) -> Unit)

    /**
     * Yields a raw ResponseBody with no parsed model, so callers get only the outcome and the
     * unparsed body.
     */
    fun setLeaderBoardGroupAnonymity(courseId: Long, hide: Boolean, completion: (Response<ResponseBody>) -> Unit)

    fun postProfile(courseId: Long, user: User, completion: (Response<User>) -> Unit)

    /**
     * The image goes in as a URI string plus a separate content type string, not as bytes.
     */
    fun postProfileImage(courseId: Long, contentType: String, imageUri: String, completion: (Response<User>) -> Unit)

    fun getStories(courseId: Long, completion: (Response<List<Story>>) -> Unit)

    fun getChapters(storyId: Long, completion: (Response<List<Chapter>>) -> Unit)

    /**
     * The payload is untyped: Any? here and non-null Any for saveHrFormCategory, so callers cannot
     * rely on any structure in it.
     */
    fun postHrForm(answers: List<HrFormAnswer>, completion: (Response<Any?>) -> Unit)

    fun saveHrFormCategory(categoryId: Long, answers: List<HrFormAnswer>, completion: (Response<Any>) -> Unit)

    fun saveHrFormImageQuestion(questionId: Long, image: String, imageContentType: String, completion: (Response<HrFormAnswer>) -> Unit)

    /**
     * Saving and removing a file answer share one parameter shape, and both yield an HrFormAnswer.
     */
    fun saveHrFormFileQuestion(questionId: Long, path: String, contentType: String, completion: (Response<HrFormAnswer>) -> Unit)

    fun removeHrFormFileQuestion(questionId: Long, path: String, contentType: String, completion: (Response<HrFormAnswer>) -> Unit)

    fun postPage(chapterId: Long, pageId: Long, postData: PageAnswer, completion: (Response<Page>) -> Unit)

    /**
     * One call handles both marking and unmarking, chosen by the Boolean, and yields the updated
     * Page type.
     */
    fun postFavoritePage(chapterId: Long, pageId: Long, isFavoritePage: Boolean, completion: (Response<Page>) -> Unit)

    fun getHrForm(courseId: Long, completion: (Response<HrForm>) -> Unit)

    fun postKnowledgeItemViewed(courseId: Long, itemId: Long, itemType: String, completion: (Response<ResponseBody>) -> Unit)

    fun postSetLanguage(courseId: Long, languageCode: String, completion: (Response<LanguageTaltaza>) -> Unit)

    fun postSetCheckListItem(courseId: Long, checklistItemId: Long, checked: Boolean, completion: (Response<List<CheckListItem>>) -> Unit)

    /**
     * Both the response payload and the list inside it can be null.
     */
    fun getFollowers(completion: (Response<List<User>?>) -> Unit)

    fun getLeaderBoardData(courseId: Long, completion: (Response<LeaderBoardData>) -> Unit)

    /**
     * Page and search are nullable and may be left out, and this call and the overall variant
     * yield the same LeaderBoardData type as getLeaderBoardData.
     */
    fun getLeaderBoardIndividualData(courseId: Long, searchType: String, page: Int?, search: String?, completion: (Response<LeaderBoardData>) -> Unit)

    fun getLeaderBoardOverAllData(courseId: Long, searchType: String, page: Int?, search: String?, completion: (Response<LeaderBoardData>) -> Unit)

    fun getLeaderBoardProfile(courseId: Long, userId: Long, completion: (Response<LeaderboardProfile>) -> Unit)

    fun postResetPassword(email: String, completion: (Response<AnyResponse>) -> Unit)

    fun getNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit)

    fun getManagePreferences(completion: (Response<ManagePreferences>) -> Unit)

    fun postManagePreferences(showCompletedChecklistItems: Boolean, completion: (Response<ManagePreferences>) -> Unit)

    fun getTipsAndTricks(languageId: String, search: String, completion: (Response<TipsAndTricksResponse>) -> Unit)

    fun searchCourse(courseId: Long, query: String, completion: (Response<CourseSearchItem>) -> Unit)

    fun getInformationCategories(courseId: Long, completion: (Response<List<InformationCategory>>) -> Unit)

    /**
     * Takes the category id as a String, unlike the Long ids used elsewhere.
     */
    fun getInformationCategory(categoryId: String, search: String?, completion: (Response<Info>) -> Unit)

    /**
     * Kotlin forbids an override from restating a default value, so the default for searchTerm
     * declared here holds for every implementation. Callers may also pass null explicitly.
     */
    fun getFavoritePages(courseId: Long, searchTerm: String? = "", completion: (Response<List<FavoriteResponse>>) -> Unit)

    fun getNewHireStories(userId: Long, courseId: Long, completion: (Response<List<NewHireStory>>) -> Unit)

    fun getNewHireChapters(userId: Long, storyId: Long, completion: (Response<List<NewHireChapter>>) -> Unit)

    fun getMyIntroduction(completion: (Response<ManagerIntroduction?>) -> Unit)

    /**
     * Every content parameter is nullable, so a call can leave out any field.
     */
    fun postMyIntroduction(title: String?, description: String?, uri: String?, contentType: String?, completion: (Response<ResponseBody>) -> Unit)

    /**
     * One call serves both submitting a code and disabling two-factor authentication, chosen by
     * disable2Fa.
     */
    fun post2FactorAuthenticationCode(code: String, disable2Fa: Boolean, completion: (Response<TwoFactorAuthResponse>) -> Unit)

    fun getSigning(signingId: Long, completion: (Response<Info.InfoItem>) -> Unit)

    fun resendIntroduction(newHireId: Long, completion: (Response<ResponseBody>) -> Unit)

    fun addNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit)

    fun deleteNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit)

    /**
     * The two flags are independent, so accepting and sending an introduction can be set
     * separately.
     */
    fun confirmNewHireInvitation(newHireId: Long, acceptInvitation: Boolean, sendIntroduction: Boolean, completion: (Response<ResponseBody>) -> Unit)

    /**
     * Forwarding to a new manager sends that manager's email and name, while
     * forwardToExistingManager sends only a manager id; both carry an eventType string.
     */
    fun forwardToNewManager(newHireId: Long, email: String, firstName: String, lastName: String, eventType: String, completion: (Response<ResponseBody>) -> Unit)

    fun forwardToExistingManager(newHireId: Long, managerId: Long, eventType: String, completion: (Response<ResponseBody>) -> Unit)

    fun getAllNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit)

    /**
     * Page defaults to null in the interface itself, and both paged calls yield a NewHireList
     * rather than the plain List that getAllNewHires returns.
     */
    fun getConfirmedNewHires(searchTerm: String, page: Int? = null, completion: (Response<NewHireList>) -> Unit)

    fun getPendingNewHires(searchTerm: String, page: Int? = null, completion: (Response<NewHireList>) -> Unit)

    fun getCheckInvitationCode(invitationCode: String, completion: (Response<AccountResponse>) -> Unit)

    fun putValidateAccount(invitationCode: String, email: String, password: String, completion: (Response<AccountResponse>) -> Unit)

    /**
     * Many String parameters sit in a row, so swapped positions still compile; named arguments
     * guard against that. Groups must be an ArrayList, not just any List.
     */
    fun postAccountProfile(invitationCode: String, email: String, password: String, uri: String, contentType: String, firstName: String, lastName: String, firstDay: String, groups: ArrayList<Long>, completion: (Response<AccountResponse>) -> Unit)

    fun checkListInfoPopupSeen(completion: (Response<AnyResponse>) -> Unit)

    fun unlinkPushId(token: String, completion: (Response<AnyResponse>) -> Unit)

    /**
     * Sends the whole User object rather than an id.
     */
    fun postDeleteRequest(user: User, completion: (Response<AnyResponse>) -> Unit)

    fun getConversationWithUser(messagesId: Long, completion: (Response<Conversation>) -> Unit)

    fun getConversations(completion: (Response<UserConversationsResponse>) -> Unit)

    fun getConversationUsers(completion: (Response<List<ConversationUser>>) -> Unit)

    fun sendConversationMessage(message: MessageRequest, completion: (Response<MessageResponse>) -> Unit)

    fun getConversationMessages(conversationId: Long, completion: (Response<MessagesResponse>) -> Unit)

    fun setArchivedStatus(conversationId: Long, isArchived: Boolean, completion: (Response<Any>) -> Unit)

    fun removeConversation(conversationId: Long, completion: (Response<Any>) -> Unit)

    /**
     * The group id is nullable, so one call covers messages with and without a group.
     */
    fun markMessageAsSeen(messageId: Long, groupId: Long?, completion: (Response<Any>) -> Unit)

    fun markMessageTutorialAsSeen(completion: (Response<Any>) -> Unit)

    /**
     * Every change field is nullable, so a call can update the name, the avatar with its content
     * type, or the member list independently.
     */
    fun updateGroupConversation(groupId: Long, newGroupName: String?, newGroupAvatar: String?, contentType: String?, newListOfUsers: List<Long>?, completion: (Response<Any>) -> Unit)

    /**
     * Unlike updateGroupConversation, creating a group requires a name, members, an avatar path
     * and a content type.
     */
    fun createGroupConversation(groupName: String, members: List<Long>, groupAvatarPath: String, contentType: String, completion: (Response<NewGroupResponse>) -> Unit)

    /**
     * The authentication token is passed explicitly instead of being taken from other state.
     */
    fun deleteLogout(authenticationToken: String, completion: (Response<AnyResponse>) -> Unit)

    fun getAvailableManagers(completion: (Response<List<User>>) -> Unit)

    fun postCourseAnalytics(courseId: Long, deviceType: Int, completion: (Response<AnyResponse>) -> Unit)

    fun postUpdatePushId(token: String, locale: String, completion: (Response<AnyResponse>) -> Unit)

    fun getCourseNotifications(completion: (Response<NotificationsResponse>) -> Unit)

    fun putNotificationAsSeen(notificationId: Long, completion: (Response<NotificationUpdateResponse>) -> Unit)

    fun putNotificationAsConfirmed(notificationId: Long, completion: (Response<NotificationUpdateResponse>) -> Unit)

    fun postSsoStart(email: String, completion: (Response<SsoInfo>) -> Unit)

    fun postSsoLogin(organizationId: Long, saml: String, completion: (Response<Authentication>) -> Unit)

    /**
     * Takes the course id as an Int, unlike the Long course ids elsewhere, so a Long id must be
     * converted at the call site.
     */
    fun postCourseRating(courseId: Int, rating: Int, completion: (Response<ResponseBody>) -> Unit)

    fun authorizePusherChannel(channelName: String, socketId: String, completion: (Response<PusherAuthorizationResponse>) -> Unit)

    fun getLanguages(courseId: Long, completion: (Response<List<LanguageTaltaza>>) -> Unit)
}
