/*
 * Describes every request the app can make as a value: each subclass of the sealed TaltazaEndpoint
 * carries only the parameters for one request, such as ids, credentials, search terms, upload uri
 * and contentType pairs, or model bodies like User, PageAnswer, HrFormAnswer and MessageRequest. A
 * BaseRouter wraps exactly one endpoint and adds nothing else. No URL, HTTP method or encoding is
 * attached to any endpoint here. Endpoints are built once with all their values, since every
 * property is a read-only val.
 */
package com.taltaza.io.data.networking

import com.taltaza.io.models.HrFormAnswer
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.MessageRequest

/**
 * This Router file is the central point for defining every single request to various end points
 *
 * When defining requests that have a body/data parameter we
 * can reference the model defined in Models
 */
data class BaseRouter(val endpoint: TaltazaEndpoint) {
    /**
     * Because the class is sealed, every endpoint has to be declared inside it. A `when` over
     * TaltazaEndpoint can therefore be exhaustive, and adding a subclass stops each exhaustive
     * `when` from compiling until it handles the new case. The subclasses are plain classes, not
     * data classes, so they compare by reference. Two BaseRouter values wrapping separately built
     * but identical endpoints are not equal, and BaseRouter.copy() shares the same endpoint
     * instance.
     */
    sealed class TaltazaEndpoint {
        /**
         * Endpoints are plain classes, so their default toString gives only the class name and a
         * hash. The toString generated for BaseRouter therefore does not print the username or
         * password held here.
         */
        class PostLogin(val username: String, val password: String) : TaltazaEndpoint()
        class DeleteLogout(val authenticationToken: String) : TaltazaEndpoint()
        /**
         * Endpoints with no parameters are still separate classes, so each construction yields a
         * new instance rather than a shared singleton.
         */
        class CheckListInfoPopupSeen() : TaltazaEndpoint()
        class PostResetPassword(val email: String) : TaltazaEndpoint()
        class PostUpdatePushId(val token: String, val locale: String) : TaltazaEndpoint()
        class UnlinkPushId(val token: String) : TaltazaEndpoint()
        /**
         * The same endpoint carries both submitting a code and disabling two-factor
         * authentication, selected by disable2Fa.
         */
        class Post2FactorAuthenticationCode(val code: String, val disable2Fa: Boolean) : TaltazaEndpoint()

        class GetOrganizations : TaltazaEndpoint()
        //Course
        class GetCourses : TaltazaEndpoint()
        class GetCourse(val courseId: Long) : TaltazaEndpoint()
        class GetCourseNotifications : TaltazaEndpoint()
        class PutNotificationAsSeen(val notificationId: Long) : TaltazaEndpoint()
        class PutNotificationAsConfirmed(val notificationId: Long) : TaltazaEndpoint()
        /**
         * deviceType is a bare Int with no allowed range enforced here, so any value is accepted
         * at construction.
         */
        class PostCourseAnalytics(val courseId: Long, val deviceType: Int) : TaltazaEndpoint()

        //Single Sign On
        class PostSsoStart(val email: String) : TaltazaEndpoint()
        class PostSsoLogin(val organizationId: Long, val saml: String) : TaltazaEndpoint()

        class GetManagePreferences : TaltazaEndpoint()
        class PostManagePreferences(val showCompletedChecklistItems: Boolean) : TaltazaEndpoint()

        //Profile
        class GetProfile(val courseId: Long) : TaltazaEndpoint()
        class PostProfile(val courseId: Long, val userdata: User) : TaltazaEndpoint()
        class PostDeleteRequest(val userdata: User) : TaltazaEndpoint()
        /**
         * Uploads pair a uri with a contentType, and both are plain Strings with no format checked
         * here.
         */
        class PostProfileImage(val courseId: Long, val contentType: String, val uri: String) : TaltazaEndpoint()

        //Stories
        class GetStories(val courseId: Long) : TaltazaEndpoint()
        class GetChapters(val storyId: Long) : TaltazaEndpoint()

        //Pages
        class GetPages(val chapterId: Long) : TaltazaEndpoint()
        class PostPage(val chapterId: Long, val pageId: Long, val postData: PageAnswer) : TaltazaEndpoint()

        //Favored Pages
        class PostFavoritePage(val chapterId: Long, val pageId: Long, val isFavorite: Boolean) : TaltazaEndpoint()
        /**
         * searchTerm is nullable, so null and an empty string stay distinct values for whoever
         * reads the endpoint.
         */
        class GetFavoritePages(val courseId: Long, val searchTerm: String?) : TaltazaEndpoint()

        //Information
        class GetInformationCategories(val courseId: Long) : TaltazaEndpoint()
        /**
         * categoryId is a String here, while most other ids in this hierarchy are Long.
         */
        class GetInformationCategory(val categoryId: String, val search: String?) : TaltazaEndpoint()

        //Signing
        class GetSigning(val signingId: Long) : TaltazaEndpoint()

        //ViewedItem
        class PostKnowledgeItemViewed(val courseId: Long, val itemId: Long, val itemType: String) : TaltazaEndpoint()

        //Checklist
        class GetCheckList(val courseId: Long) : TaltazaEndpoint()
        class PostSetCheckListItem(val courseId: Long, val checklistItemId: Long, val checked: Boolean) : TaltazaEndpoint()

        //TaltazaLanguage
        class GetLanguages(val courseId: Long) : TaltazaEndpoint()
        class PostSetLanguage(val courseId: Long, val languageCode: String) : TaltazaEndpoint()


        //Rating
        class PostCourseRating(val courseId: Int, val rating: Int) : TaltazaEndpoint()

        //CompleteRegistration
        class GetCheckInvitationCode(val invitationCode: String) : TaltazaEndpoint()
        class PutValidateAccount(val invitationCode: String, val email: String, val password: String) : TaltazaEndpoint()
        /**
         * groups is a mutable ArrayList stored by reference. Adding to or clearing the caller's
         * list after construction changes what this endpoint holds.
         */
        class PostAccountProfile(val invitationCode: String, val email: String, val password: String, val uri: String, val contentType: String, val firstName: String, val lastName: String, val firstDay: String, val groups: ArrayList<Long>) : TaltazaEndpoint()


        //Onboarding
        class GetFollowers : TaltazaEndpoint()
        class GetNewHires(val searchTerm: String) : TaltazaEndpoint()
        class GetNewHireStories(val userId: Long, val courseId: Long) : TaltazaEndpoint()
        class GetNewHireChapters(val userId: Long, val storyId: Long) : TaltazaEndpoint()
        /**
         * A null page keeps "no page given" distinct from any page number, including 0.
         */
        class GetConfirmedNewHires(val searchTerm: String, val page: Int?) : TaltazaEndpoint()
        class GetPendingNewHires(val searchTerm: String, val page: Int?) : TaltazaEndpoint()
        class GetProfileNewHire(val newHireId: Long) : TaltazaEndpoint()
        class GetAllNewHires(val searchTerm: String) : TaltazaEndpoint()
        class AddNewHire(val newHireId: Long) : TaltazaEndpoint()
        class DeleteNewHire(val newHireId: Long) : TaltazaEndpoint()
        class GetAvailableManagers() : TaltazaEndpoint()
        class ForwardToExistingManager(val newHireId: Long, val managerId: Long, val eventType: String) : TaltazaEndpoint()
        class ForwardToNewManager(val newHireId: Long, val email: String, val firstName: String, val lastName: String, val eventType: String) : TaltazaEndpoint()
        class GetMyIntroduction() : TaltazaEndpoint()
        /**
         * Every field is nullable, so this endpoint can be built with none, some or all of the
         * introduction parts.
         */
        class PostMyIntroduction(val title: String?, val description: String?, val uri: String?, val contentType: String?) : TaltazaEndpoint()
        /**
         * Two independent flags, so all four accept and send-introduction combinations can be
         * expressed.
         */
        class ConfirmNewHireInvitation(val newHireId: Long, val acceptInvitation: Boolean, val sendIntroduction: Boolean) : TaltazaEndpoint()
        class ReSendIntroduction(val newHireId: Long) : TaltazaEndpoint()

        class GetManagerTipsAndTricks(val languageId: String, val search: String) : TaltazaEndpoint()

        //HrForm
        class GetHrFormQuestions(val courseId: Long) : TaltazaEndpoint()
        class PostHrFormImage(val questionId: Long, val uri: String, val contentType: String) : TaltazaEndpoint()
        class PostHrFormFile(val questionId: Long, val path: String, val contentType: String) : TaltazaEndpoint()
        /**
         * Removing a file takes the same questionId, path and contentType triple as posting one.
         */
        class RemoveHrFormFile(val questionId: Long, val path: String, val contentType: String) : TaltazaEndpoint()
        /**
         * answers is kept as given and not copied. If a mutable list is passed and then modified,
         * the endpoint reflects the change.
         */
        class PostHrFormCategory(val categoryId: Long, val answers: List<HrFormAnswer>) : TaltazaEndpoint()
        class PostHrForm(val answers: List<HrFormAnswer>) : TaltazaEndpoint()

        //Conversations / Messages
        class GetConversationUsers: TaltazaEndpoint()
        class PostConversationMessage(val message: MessageRequest): TaltazaEndpoint()
        /**
         * Unlike UpdateGroupConversation, creating a group requires a name, an avatar path and a
         * contentType, none of them nullable.
         */
        class PostGroupConversation(val groupName: String, val members: List<Long>, val groupAvatarPath: String, val contentType: String): TaltazaEndpoint()
        class GetConversations(): TaltazaEndpoint()
        class AuthorizePusherChannel(val channelName: String, val socketId: String): TaltazaEndpoint()
        class GetConversationMessages(val conversationId: Long): TaltazaEndpoint()
        /**
         * groupId is optional, so a message can be marked as seen with or without a group id.
         */
        class MarkMessageAsSeen(val messageId: Long, val groupId: Long?): TaltazaEndpoint()
        class MarkTutorialAsSeen(): TaltazaEndpoint()
        //Update group conversation
        class UpdateGroupConversation(val groupId: Long, val newGroupName: String?, val newGroupAvatar: String?, val contentType: String?, val newListOfUsers: List<Long>?): TaltazaEndpoint()
        class GetConversationWithUser(val messagesId: Long): TaltazaEndpoint()
        class RemoveConversation(val conversationId: Long): TaltazaEndpoint()
        class SetArchivedStatus(val conversationId: Long, val isArchived: Boolean): TaltazaEndpoint()

        //Select Organization
        class SelectOrganization(val organizationId: Long): TaltazaEndpoint()
        //Get manager checklistItems
        class GetManagerChecklists(): TaltazaEndpoint()
        class PostSetManagerChecklistItem(val checklistItemId: Long, val newHireId: Long, val checked: Boolean): TaltazaEndpoint()

        //LearderBoard
        class SetLeaderBoardGroupAnonymity(val courseId: Long, val hide: Boolean): TaltazaEndpoint()
        class GetLeaderBoardProfile(val courseId: Long, val userId: Long) : TaltazaEndpoint()
        class GetLeaderBoardData(val courseId: Long): TaltazaEndpoint()
        /**
         * searchType is an unchecked String, and page and search are optional. This shape is
         * shared with GetLeaderBoardOverAllData, but the two remain distinct types for any `when`
         * over endpoints.
         */
        class GetLeaderBoardIndividualData(val courseId: Long, val searchType: String, val page: Int?, val search: String?) : TaltazaEndpoint()
        class GetLeaderBoardOverAllData( val courseId: Long, val searchType: String, val page: Int?, val search: String?) : TaltazaEndpoint()
        /**
         * query is non-null, unlike the nullable search fields of the leaderboard endpoints above.
         */
        class SearchCourse(val courseId: Long, val query: String) : TaltazaEndpoint()
    }
}
