/*
 * Acts as the concrete ApiInterface: it turns each typed call from the app into a request
 * description and hands that to the injected web layer. Data moves in one direction. Caller
 * arguments go into a TaltazaEndpoint case, the case goes into a BaseRouter, and the router goes
 * with the untouched completion lambda to doRequest. ApiInterface fixes each completion's Response
 * type parameter, so a payload type here can only change together with the interface declaration.
 * The only state is the read-only webApi reference, so within this class no call depends on the
 * order of others.
 */
package com.taltaza.io.data.networking

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.networking.BaseRouter.TaltazaEndpoint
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
import java.util.ArrayList
import okhttp3.ResponseBody

/**
 * Every method here wraps exactly one TaltazaEndpoint case in a new BaseRouter and passes it,
 * together with the caller's completion, to webApi.doRequest. No method validates input, retries,
 * caches or invokes completion itself. When completion runs, and on which thread, depends entirely
 * on the WebApiInterface implementation. Because webApi is the only dependency and comes in
 * through the constructor, a stub WebApiInterface can drive the whole class.
 */
class ApiManager(val webApi: WebApiInterface) : ApiInterface {
    /**
     * The completion receives a raw ResponseBody rather than a parsed model, so the caller decides
     * whether and how to read the body; the other ResponseBody-typed calls below work the same
     * way.
     */
    override fun addNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.AddNewHire(newHireId)), completion)
    }

    /**
     * Both arguments are Strings taken positionally as (channelName, socketId), so swapping them
     * at this call would still compile and send the wrong values.
     */
    override fun authorizePusherChannel(
        channelName: String,
        socketId: String,
        completion: (Response<PusherAuthorizationResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.AuthorizePusherChannel(channelName, socketId)),
            completion
        )
    }

    /**
     * Takes no arguments, so a fresh, empty CheckListInfoPopupSeen case is built on every call;
     * this class records nothing locally about the popup.
     */
    override fun checkListInfoPopupSeen(completion: (Response<AnyResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.CheckListInfoPopupSeen()), completion)
    }

    /**
     * acceptInvitation and sendIntroduction are both Booleans passed by position. A swap would
     * compile and quietly send each flag in the other's place, so the order must match
     * ConfirmNewHireInvitation.
     */
    override fun confirmNewHireInvitation(
        newHireId: Long,
        acceptInvitation: Boolean,
        sendIntroduction: Boolean,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.ConfirmNewHireInvitation(
                    newHireId,
                    acceptInvitation,
                    sendIntroduction
                )
            ),
            completion
        )
    }

    /**
     * The token comes from the caller because this class keeps no session state; the string is
     * forwarded as given.
     */
    override fun deleteLogout(
        authenticationToken: String,
        completion: (Response<AnyResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.DeleteLogout(authenticationToken)), completion)
    }

    /**
     * Deletes by id only; the outcome is visible to the caller solely through the raw ResponseBody
     * handed to completion.
     */
    override fun deleteNewHire(newHireId: Long, completion: (Response<ResponseBody>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.DeleteNewHire(newHireId)), completion)
    }

    /**
     * Builds the PostGroupConversation case, so look for that name, not a Create one, when tracing
     * the request. The members list is passed on without being copied by this method.
     */
    override fun createGroupConversation(
        groupName: String,
        members: List<Long>,
        groupAvatarPath: String,
        contentType: String,
        completion: (Response<NewGroupResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.PostGroupConversation(
                    groupName,
                    members,
                    groupAvatarPath,
                    contentType
                )
            ), completion
        )
    }

    /**
     * newHireId and managerId are both Long and go into ForwardToExistingManager by position, so
     * keeping this order is what keeps the two ids apart. eventType is forwarded without any
     * check.
     */
    override fun forwardToExistingManager(
        newHireId: Long,
        managerId: Long,
        eventType: String,
        completion: (Response<ResponseBody>) -> Unit,
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.ForwardToExistingManager(
                    newHireId,
                    managerId,
                    eventType
                )
            ),
            completion
        )
    }

    /**
     * Four String parameters in a row (email, firstName, lastName, eventType) follow newHireId.
     * The positional order in the endpoint constructor is the only guard against mixing them up.
     */
    override fun forwardToNewManager(
        newHireId: Long,
        email: String,
        firstName: String,
        lastName: String,
        eventType: String,
        completion: (Response<ResponseBody>) -> Unit,
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.ForwardToNewManager(
                    newHireId,
                    email,
                    firstName,
                    lastName,
                    eventType
                )
            ),
            completion
        )
    }

    /**
     * searchTerm is non-null here, unlike the nullable search parameters of other calls, so a
     * caller must always pass some String.
     */
    override fun getAllNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetAllNewHires(searchTerm)), completion)
    }

    /**
     * Builds GetAvailableManagers with no arguments, so callers have no way to narrow the result
     * through this method.
     */
    override fun getAvailableManagers(completion: (Response<List<User>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetAvailableManagers()), completion)
    }

    /**
     * Chapters are keyed by storyId, while getPages and postPage take a chapterId instead.
     */
    override fun getChapters(storyId: Long, completion: (Response<List<Chapter>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetChapters(storyId)), completion)
    }

    /**
     * Returns an AccountResponse, the same payload type as postAccountProfile and
     * putValidateAccount.
     */
    override fun getCheckInvitationCode(
        invitationCode: String,
        completion: (Response<AccountResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetCheckInvitationCode(invitationCode)), completion)
    }

    /**
     * The method name is plural but the endpoint case is GetCheckList (singular); search for that
     * name when tracing the request.
     */
    override fun getCheckLists(courseId: Long, completion: (Response<ChecklistResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetCheckList(courseId)), completion)
    }

    /**
     * page is nullable and forwarded unchanged. This method applies no default page number, so a
     * null reaches the endpoint case as null.
     */
    override fun getConfirmedNewHires(
        searchTerm: String,
        page: Int?,
        completion: (Response<NewHireList>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetConfirmedNewHires(searchTerm, page)),
            completion
        )
    }

    /**
     * Loads the messages of one conversation id; sendConversationMessage sends new ones and
     * markMessageAsSeen marks them.
     */
    override fun getConversationMessages(
        conversationId: Long,
        completion: (Response<MessagesResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetConversationMessages(conversationId)),
            completion
        )
    }

    override fun getConversationUsers(completion: (Response<List<ConversationUser>>) -> Unit) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetConversationUsers()), completion
        )
    }

    /**
     * The parameter is named messagesId and is handed straight to GetConversationWithUser as its
     * only argument.
     */
    override fun getConversationWithUser(messagesId: Long, completion: (Response<Conversation>) -> Unit) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetConversationWithUser(messagesId)), completion
        )
    }

    /**
     * Unlike getConversationMessages, this call takes no id, and its payload is a
     * UserConversationsResponse wrapper rather than a plain list.
     */
    override fun getConversations(completion: (Response<UserConversationsResponse>) -> Unit) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetConversations()), completion
        )
    }

    /**
     * The payload type is Course?, so callers must handle a null course.
     */
    override fun getCourse(courseId: Long, completion: (Response<Course?>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetCourse(courseId)), completion)
    }

    /**
     * Takes no arguments; single notifications are updated through putNotificationAsConfirmed and
     * putNotificationAsSeen.
     */
    override fun getCourseNotifications(completion: (Response<NotificationsResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetCourseNotifications()), completion)
    }

    override fun getCourses(completion: (Response<List<Course>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetCourses()), completion)
    }

    /**
     * courseId is required but searchTerm may be null; a null search is passed through as is, not
     * replaced with a default.
     */
    override fun getFavoritePages(
        courseId: Long,
        searchTerm: String?,
        completion: (Response<List<FavoriteResponse>>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetFavoritePages(courseId, searchTerm)),
            completion
        )
    }

    /**
     * The payload is List<User>?, so callers must handle a null list as well as an empty one.
     */
    override fun getFollowers(completion: (Response<List<User>?>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetFollowers()), completion)
    }

    /**
     * Reads the form through the GetHrFormQuestions case. Answers go back through postHrForm,
     * saveHrFormCategory or the file and image save calls.
     */
    override fun getHrForm(courseId: Long, completion: (Response<HrForm>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetHrFormQuestions(courseId)), completion)
    }

    /**
     * Returns every category of the course in one list; this call has no paging or search
     * parameter.
     */
    override fun getInformationCategories(
        courseId: Long,
        completion: (Response<List<InformationCategory>>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetInformationCategories(courseId)), completion)
    }

    /**
     * categoryId is typed String, unlike most ids in this class, so a numeric id must be converted
     * by the caller. search may be null and is forwarded unchanged.
     */
    override fun getInformationCategory(
        categoryId: String,
        search: String?,
        completion: (Response<Info>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.GetInformationCategory(categoryId, search)),
            completion
        )
    }

    /**
     * Languages are listed per course; postSetLanguage stores the chosen one by languageCode.
     */
    override fun getLanguages(courseId: Long, completion: (Response<List<LanguageTaltaza>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetLanguages(courseId)), completion)
    }

    /**
     * Sends only courseId; the individual and overall variants below add searchType, page and
     * search.
     */
    override fun getLeaderBoardData(
        courseId: Long,
        completion: (Response<LeaderBoardData>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetLeaderBoardData(courseId)), completion)
    }

    /**
     * Has the same arguments and payload type as getLeaderBoardOverAllData and differs only in the
     * endpoint case, so the two are easy to confuse. page and search may be null and are forwarded
     * unchanged.
     */
    override fun getLeaderBoardIndividualData(
        courseId: Long,
        searchType: String,
        page: Int?,
        search: String?,
        completion: (Response<LeaderBoardData>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.GetLeaderBoardIndividualData(
                    courseId,
                    searchType,
                    page,
                    search
                )
            ),
            completion
        )
    }

    /**
     * Mirrors getLeaderBoardIndividualData but builds the GetLeaderBoardOverAllData case; keep the
     * two argument lists in step when changing either.
     */
    override fun getLeaderBoardOverAllData(
        courseId: Long,
        searchType: String,
        page: Int?,
        search: String?,
        completion: (Response<LeaderBoardData>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.GetLeaderBoardOverAllData(
                    courseId,
                    searchType,
                    page,
                    search
                )
            ),
            completion
        )
    }

    /**
     * courseId and userId are both Long and passed by position, so swapping them would compile.
     */
    override fun getLeaderBoardProfile(
        courseId: Long,
        userId: Long,
        completion: (Response<LeaderboardProfile>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.GetLeaderBoardProfile(
                    courseId,
                    userId
                )
            ), completion
        )
    }

    /**
     * Reads the preferences that postManagePreferences writes; both calls return a
     * ManagePreferences payload.
     */
    override fun getManagePreferences(completion: (Response<ManagePreferences>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetManagePreferences()), completion)
    }

    /**
     * The name says CheckLists while the endpoint case says GetManagerChecklists; the course-level
     * variant is getCheckLists.
     */
    override fun getManagerCheckLists(completion: (Response<ManagerChecklistResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetManagerChecklists()), completion)
    }

    /**
     * The payload is ManagerIntroduction?, so a null result must be handled.
     */
    override fun getMyIntroduction(completion: (Response<ManagerIntroduction?>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetMyIntroduction()), completion)
    }

    /**
     * userId comes first, then storyId; both are Long, so a swap compiles.
     */
    override fun getNewHireChapters(
        userId: Long,
        storyId: Long,
        completion: (Response<List<NewHireChapter>>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetNewHireChapters(userId, storyId)), completion)
    }

    /**
     * userId then courseId, both Long. getNewHireChapters fetches the chapters of one of these
     * stories.
     */
    override fun getNewHireStories(
        userId: Long,
        courseId: Long,
        completion: (Response<List<NewHireStory>>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetNewHireStories(userId, courseId)), completion)
    }

    /**
     * Same signature and payload as getAllNewHires but a different endpoint case, GetNewHires;
     * choose the case that matches the list wanted.
     */
    override fun getNewHires(searchTerm: String, completion: (Response<List<NewHire>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetNewHires(searchTerm)), completion)
    }

    /**
     * Lists organizations; selectOrganization picks one of them by id.
     */
    override fun getOrganizations(completion: (Response<List<Organization>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetOrganizations()), completion)
    }

    /**
     * Pages fetched by this chapterId are answered through postPage and marked as favorites
     * through postFavoritePage, both of which take the chapterId plus a page id.
     */
    override fun getPages(chapterId: Long, completion: (Response<List<Page>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetPages(chapterId)), completion)
    }

    /**
     * Paged like getConfirmedNewHires, with the same nullable page and the same NewHireList
     * payload.
     */
    override fun getPendingNewHires(
        searchTerm: String,
        page: Int?,
        completion: (Response<NewHireList>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetPendingNewHires(searchTerm, page)), completion)
    }

    /**
     * The profile is requested per courseId; postProfile and postProfileImage also take a
     * courseId.
     */
    override fun getProfile(courseId: Long, completion: (Response<User>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetProfile(courseId)), completion)
    }

    /**
     * The payload is NewHire?, so a null result must be expected.
     */
    override fun getProfileNewHire(newHireId: Long, completion: (Response<NewHire?>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetProfileNewHire(newHireId)), completion)
    }

    /**
     * Returns a single Info.InfoItem, the type nested in Info, rather than a whole Info.
     */
    override fun getSigning(signingId: Long, completion: (Response<Info.InfoItem>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetSigning(signingId)), completion)
    }

    override fun getStories(courseId: Long, completion: (Response<List<Story>>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetStories(courseId)), completion)
    }

    /**
     * Builds GetManagerTipsAndTricks. Both languageId and search are non-null Strings, so a search
     * value is always sent.
     */
    override fun getTipsAndTricks(
        languageId: String,
        search: String,
        completion: (Response<TipsAndTricksResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.GetManagerTipsAndTricks(languageId, search)), completion)
    }

    /**
     * groupId may be null and is forwarded unchanged next to messageId.
     */
    override fun markMessageAsSeen(messageId: Long, groupId: Long?, completion: (Response<Any>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.MarkMessageAsSeen(messageId, groupId)), completion)
    }

    /**
     * The endpoint case is MarkTutorialAsSeen, and the payload is typed Any, so callers get no
     * typed result to inspect.
     */
    override fun markMessageTutorialAsSeen(completion: (Response<Any>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.MarkTutorialAsSeen()), completion)
    }

    /**
     * The disable2Fa flag travels with the code in the same request; this class has no separate
     * call for it.
     */
    override fun post2FactorAuthenticationCode(
        code: String,
        disable2Fa: Boolean,
        completion: (Response<TwoFactorAuthResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.Post2FactorAuthenticationCode(code, disable2Fa)), completion)
    }

    /**
     * Nine arguments, seven of them Strings, go into PostAccountProfile strictly by position.
     * Swapping email and password, or firstName and lastName, would still compile, so the order
     * must match the endpoint constructor. groups is an ArrayList<Long> because the overridden
     * ApiInterface signature declares it so.
     */
    override fun postAccountProfile(
        invitationCode: String,
        email: String,
        password: String,
        uri: String,
        contentType: String,
        firstName: String,
        lastName: String,
        firstDay: String,
        groups: ArrayList<Long>,
        completion: (Response<AccountResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.PostAccountProfile(
                    invitationCode,
                    email,
                    password,
                    uri,
                    contentType,
                    firstName,
                    lastName,
                    firstDay,
                    groups
                )
            ), completion
        )
    }

    /**
     * deviceType is a plain Int that this method passes without any range check.
     */
    override fun postCourseAnalytics(
        courseId: Long,
        deviceType: Int,
        completion: (Response<AnyResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostCourseAnalytics(courseId, deviceType)), completion
        )
    }

    /**
     * courseId is an Int here while the other course calls take a Long, so a caller holding a Long
     * id must convert it first.
     */
    override fun postCourseRating(
        courseId: Int,
        rating: Int,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostCourseRating(courseId, rating)), completion
        )
    }

    /**
     * Sends the whole User object rather than an id; PostDeleteRequest decides which parts of it
     * are used.
     */
    override fun postDeleteRequest(user: User, completion: (Response<AnyResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostDeleteRequest(user)), completion)
    }

    /**
     * isFavoritePage is sent exactly as given, so this one call serves both true and false; the
     * completion receives a Page.
     */
    override fun postFavoritePage(
        chapterId: Long,
        pageId: Long,
        isFavoritePage: Boolean,
        completion: (Response<Page>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostFavoritePage(chapterId, pageId, isFavoritePage)), completion)
    }

    /**
     * The payload is Any?, the only nullable Any payload in this class, so a null result must be
     * handled.
     */
    override fun postHrForm(answers: List<HrFormAnswer>, completion: (Response<Any?>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostHrForm(answers)), completion)
    }

    /**
     * itemType is forwarded as given; nothing here restricts its values.
     */
    override fun postKnowledgeItemViewed(
        courseId: Long,
        itemId: Long,
        itemType: String,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostKnowledgeItemViewed(courseId, itemId, itemType)), completion
        )
    }

    /**
     * The credentials go straight into PostLogin. This class neither stores the returned
     * Authentication nor keeps the password after the call.
     */
    override fun postLogin(
        username: String,
        password: String,
        completion: (Response<Authentication>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostLogin(username, password)), completion)
    }

    /**
     * Writes one flag and receives the full ManagePreferences back, the same type that
     * getManagePreferences returns.
     */
    override fun postManagePreferences(
        showCompletedChecklistItems: Boolean,
        completion: (Response<ManagePreferences>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostManagePreferences(showCompletedChecklistItems)), completion)
    }

    /**
     * All four fields are nullable and are forwarded exactly as given, nulls included.
     */
    override fun postMyIntroduction(
        title: String?,
        description: String?,
        uri: String?,
        contentType: String?,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostMyIntroduction(title, description, uri, contentType)),
            completion
        )
    }

    /**
     * postData is handed over as the PageAnswer object. chapterId and pageId are both Long and
     * positional, so their order matters.
     */
    override fun postPage(
        chapterId: Long,
        pageId: Long,
        postData: PageAnswer,
        completion: (Response<Page>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostPage(chapterId, pageId, postData)), completion)
    }

    /**
     * Sends the whole User together with a courseId; the completion receives a User.
     */
    override fun postProfile(courseId: Long, user: User, completion: (Response<User>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostProfile(courseId, user)), completion)
    }

    /**
     * The order is (courseId, contentType, imageUri), with two Strings after the id, so it must
     * match PostProfileImage's positional parameters.
     */
    override fun postProfileImage(
        courseId: Long,
        contentType: String,
        imageUri: String,
        completion: (Response<User>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.PostProfileImage(courseId, contentType, imageUri)
            ), completion
        )
    }

    override fun postResetPassword(email: String, completion: (Response<AnyResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostResetPassword(email)), completion)
    }

    /**
     * The completion receives a List<CheckListItem> rather than only the item that was toggled.
     */
    override fun postSetCheckListItem(
        courseId: Long,
        checklistItemId: Long,
        checked: Boolean,
        completion: (Response<List<CheckListItem>>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostSetCheckListItem(courseId, checklistItemId, checked)), completion)
    }

    /**
     * Returns the LanguageTaltaza set for the course, the same type that getLanguages lists.
     */
    override fun postSetLanguage(
        courseId: Long,
        languageCode: String,
        completion: (Response<LanguageTaltaza>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostSetLanguage(courseId, languageCode)), completion)
    }

    /**
     * checklistItemId comes before newHireId here, the reverse of forwardToExistingManager, where
     * newHireId is first. Both are Long, so a swap compiles.
     */
    override fun postSetManagerChecklistItem(
        checklistItemId: Long,
        newHireId: Long,
        checked: Boolean,
        completion: (Response<ManagerChecklistResponse>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.PostSetManagerChecklistItem(checklistItemId, newHireId, checked)
            ), completion
        )
    }

    /**
     * This class does not link postSsoStart and postSsoLogin; the caller carries the
     * organizationId and the saml String from one step to the next.
     */
    override fun postSsoLogin(
        organizationId: Long,
        saml: String,
        completion: (Response<Authentication>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostSsoLogin(organizationId, saml)), completion)
    }

    override fun postSsoStart(email: String, completion: (Response<SsoInfo>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostSsoStart(email)), completion)
    }

    /**
     * token and locale are both Strings passed by position; unlinkPushId takes only the token.
     */
    override fun postUpdatePushId(
        token: String,
        locale: String,
        completion: (Response<AnyResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostUpdatePushId(token, locale)), completion)
    }

    /**
     * Differs from putNotificationAsSeen only in the endpoint case; both return
     * NotificationUpdateResponse.
     */
    override fun putNotificationAsConfirmed(
        notificationId: Long,
        completion: (Response<NotificationUpdateResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PutNotificationAsConfirmed(notificationId)), completion)
    }

    override fun putNotificationAsSeen(
        notificationId: Long,
        completion: (Response<NotificationUpdateResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PutNotificationAsSeen(notificationId)), completion)
    }

    /**
     * Takes the same first three Strings as postAccountProfile (invitationCode, email, password),
     * in the same order.
     */
    override fun putValidateAccount(
        invitationCode: String,
        email: String,
        password: String,
        completion: (Response<AccountResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PutValidateAccount(invitationCode, email, password)), completion)
    }

    /**
     * The payload is typed Any; setArchivedStatus is the separate call that archives instead of
     * removing.
     */
    override fun removeConversation(conversationId: Long, completion: (Response<Any>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.RemoveConversation(conversationId)), completion)
    }

    /**
     * Has the same parameter list as saveHrFormFileQuestion but builds RemoveHrFormFile, so path
     * and contentType are sent on removal too.
     */
    override fun removeHrFormFileQuestion(
        questionId: Long,
        path: String,
        contentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.RemoveHrFormFile(questionId, path, contentType)),
            completion
        )
    }

    /**
     * The endpoint case is spelled ReSendIntroduction.
     */
    override fun resendIntroduction(
        newHireId: Long,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.ReSendIntroduction(newHireId)), completion)
    }

    /**
     * Builds PostHrFormCategory. Unlike postHrForm it adds a categoryId, and its payload is Any,
     * not Any?.
     */
    override fun saveHrFormCategory(
        categoryId: Long,
        answers: List<HrFormAnswer>,
        completion: (Response<Any>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostHrFormCategory(categoryId, answers)),
            completion
        )
    }

    /**
     * Builds PostHrFormFile; removeHrFormFileQuestion takes the same three arguments.
     */
    override fun saveHrFormFileQuestion(
        questionId: Long,
        path: String,
        contentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.PostHrFormFile(questionId, path, contentType)),
            completion
        )
    }

    /**
     * image is a String, like the file path in saveHrFormFileQuestion, and goes to PostHrFormImage
     * together with its content type.
     */
    override fun saveHrFormImageQuestion(
        questionId: Long,
        image: String,
        imageContentType: String,
        completion: (Response<HrFormAnswer>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.PostHrFormImage(
                    questionId,
                    image,
                    imageContentType
                )
            ), completion
        )
    }

    /**
     * query is non-null, and the payload is a single CourseSearchItem rather than a list.
     */
    override fun searchCourse(
        courseId: Long,
        query: String,
        completion: (Response<CourseSearchItem>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.SearchCourse(courseId, query)), completion)
    }

    /**
     * The payload is Organization?, so a null organization must be handled.
     */
    override fun selectOrganization(
        organizationId: Long,
        completion: (Response<Organization?>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.SelectOrganization(organizationId)), completion)
    }

    /**
     * The endpoint case is PostConversationMessage; the whole MessageRequest is passed on without
     * being inspected.
     */
    override fun sendConversationMessage(
        message: MessageRequest,
        completion: (Response<MessageResponse>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.PostConversationMessage(message)), completion)
    }

    /**
     * isArchived is sent exactly as given, so one call serves both values.
     */
    override fun setArchivedStatus(
        conversationId: Long,
        isArchived: Boolean,
        completion: (Response<Any>) -> Unit
    ) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.SetArchivedStatus(conversationId, isArchived)), completion)
    }

    override fun setLeaderBoardGroupAnonymity(
        courseId: Long,
        hide: Boolean,
        completion: (Response<ResponseBody>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(TaltazaEndpoint.SetLeaderBoardGroupAnonymity(courseId, hide)), completion
        )
    }

    /**
     * Counterpart of postUpdatePushId that takes only the token.
     */
    override fun unlinkPushId(token: String, completion: (Response<AnyResponse>) -> Unit) {
        webApi.doRequest(BaseRouter(TaltazaEndpoint.UnlinkPushId(token)), completion)
    }

    /**
     * groupId is required, while the four other fields are nullable and forwarded unchanged.
     */
    override fun updateGroupConversation(
        groupId: Long,
        newGroupName: String?,
        newGroupAvatar: String?,
        contentType: String?,
        newListOfUsers: List<Long>?,
        completion: (Response<Any>) -> Unit
    ) {
        webApi.doRequest(
            BaseRouter(
                TaltazaEndpoint.UpdateGroupConversation(
                    groupId,
                    newGroupName,
                    newGroupAvatar,
                    contentType,
                    newListOfUsers
                )
            ),
            completion
        )
    }
}
