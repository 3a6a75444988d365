/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit builds a proxy in
 * which each method turns its arguments into a request and returns a Call that has not yet run.
 * Relative paths resolve against the base URL given when the proxy is built. Nothing is sent until
 * a caller runs execute or enqueue on the returned Call, and each Call runs only once, so a retry
 * needs clone. Form-encoded methods put their @Field values in the body, while @Path and @Query
 * values go into the URL.
 */
package com.taltaza.io.data.networking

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
import com.taltaza.io.models.SsoInfo
import com.taltaza.io.models.Story
import com.taltaza.io.models.TipsAndTricksResponse
import com.taltaza.io.models.TwoFactorAuthResponse
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.MessageResponse
import com.taltaza.io.models.messages.MessagesResponse
import com.taltaza.io.models.messages.UserConversationsResponse
import com.taltaza.io.models.pusher.PusherAuthorizationResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface TaltazaApi {
    /**
     * Both values go as form fields, and the reply is converted into PusherAuthorizationResponse.
     */
    @FormUrlEncoded
    @POST("chat/pusher/auth")
    fun authorizePusherChannel(@Field("channel_name") channelName: String,
                               @Field("socket_id") socketId: String):
            Call<PusherAuthorizationResponse>

    @GET("courses")
    fun getCourses(): Call<List<Course>>

    @GET("courses/{id}")
    fun getCourse(@Path("id") courseId: Long): Call<Course>

    /**
     * Content is fetched one level at a time: a course id gives its stories, and a story id then
     * gives its chapters.
     */
    @GET("courses/{id}/stories")
    fun getStories(@Path("id") courseId: Long): Call<List<Story>>

    @GET("stories/{id}/chapters")
    fun getChapters(@Path("id") storyId: Long): Call<List<Chapter>>

    /**
     * The fixed desktop_answers=1 query is part of the relative URL, so every page request for a
     * chapter carries it.
     */
    @GET("chapters/{id}/pages?desktop_answers=1")
    fun getPages(@Path("id") chapterId: Long): Call<List<Page>>

    @HTTP(method = "DELETE", path = "account/logout", hasBody = true)
    @FormUrlEncoded
    fun deleteLogout(@Field("authentication_token") authenticationToken: String): Call<AnyResponse>

    @GET("user/followers")
    fun getFollowers(): Call<List<User>>

    @GET("form")
    fun getHrForm(@Query("course_id") courseId: Long) : Call<HrForm>

    /**
     * Checks an invitation code through a GET query parameter; putValidateAccount below sends the
     * same code again together with the email and password.
     */
    @GET("account/invite")
    fun getCheckInvitationCode(@Query("invitation_code") invitationCode: String): Call<AccountResponse>

    @FormUrlEncoded
    @PUT("account/validate")
    fun putValidateAccount(@Field("invitation_code") invitationCode: String, @Field("email") email: String, @Field("password") password: String): Call<AccountResponse>

    @GET("courses/{id}/checklists")
    fun getCheckLists(@Path("id") courseId: Long): Call<ChecklistResponse>

    /**
     * A null search is left out of the query string, so the request then asks for favorites
     * without a search filter.
     */
    @GET("courses/{id}/favorites")
    fun getFavoritePages(@Path("id") courseId: Long, @Query("search") search: String?): Call<List<FavoriteResponse>>

    /**
     * Shares its path with forwardToNewManager. Only the form fields differ: this one sends an
     * existing manager_id, while the other sends the email and names of a manager to create.
     */
    @FormUrlEncoded
    @POST("manager/newhires/{id}/forward")
    fun forwardToExistingManager(@Path("id") newHireId: Long, @Field("manager_id") managerId: Long, @Field("event") event: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("manager/newhires/{id}/forward")
    fun forwardToNewManager(@Path("id") newHireId: Long, @Field("email") email: String, @Field("first_name") firstName: String, @Field("last_name") lastName: String, @Field("event") event: String): Call<ResponseBody>

    /**
     * Null search or page values are omitted from the URL, so passing null for both requests the
     * endpoint's default listing.
     */
    @GET("manager/newhires/confirmed")
    fun getConfirmedNewHires(@Query("search") searchTerm: String?, @Query("page") page: Int?) : Call<NewHireList>

    @GET("manager/newhires/available_managers")
    fun getAvailableManagers(): Call<List<User>>

    @GET("chat/conversations")
    fun getConversations(): Call<UserConversationsResponse>

    @GET("chat/{messages_user_id}")
    fun getConversationWithUser(@Path("messages_user_id") messagesId: Long): Call<Conversation>

    @GET("chat/members")
    fun getConversationUsers(): Call<List<ConversationUser>>

    /**
     * The caller builds the RequestBody with its own content and media type, and Retrofit sends it
     * unchanged.
     */
    @POST("chat/conversations")
    fun postMessage(@Body body: RequestBody): Call<MessageResponse>

    @POST("chat/groups")
    fun postCreateGroupConversation(@Body body: RequestBody): Call<NewGroupResponse>

    @PUT("chat/groups/{group_id}")
    fun updateGroupConversation(@Path("group_id") groupId: Long, @Body body: RequestBody): Call<Any>

    /**
     * Boolean fields are encoded as the text true or false. A null groupId is dropped from the
     * form, so one-to-one messages send only message_read.
     */
    @FormUrlEncoded
    @PUT("chat/messages/{message_id}")
    fun markMessageAsSeen(@Path("message_id") messageId: Long, @Field("message_read") messageRead: Boolean, @Field("group_id") groupId: Long?): Call<Any>

    @PUT("chat/conversations/{conversation_id}/remove")
    fun removeConversation(@Path("conversation_id") conversationId: Long): Call<Any>

    @GET("chat/conversations/{conversation_id}/messages")
    fun getConversationMessages(@Path("conversation_id") conversationId: Long): Call<MessagesResponse>

    /**
     * Posts to the same path as postMessage, but as multipart. Null parts are skipped, so a
     * picture message can omit the text body or the image; receiverType is the only part that
     * cannot be null.
     */
    @Multipart
    @POST("chat/conversations")
    fun postPictureMessage(@Part receiverType: MultipartBody.Part, @Part receiverId: MultipartBody.Part?,
                           @Part body: MultipartBody.Part?, @Part image: MultipartBody.Part?): Call<MessageResponse>

    /**
     * The archive flag travels as the value query parameter on a PUT with no body, so the same
     * call both archives and unarchives.
     */
    @PUT("chat/conversations/{conversation_id}/archive")
    fun setArchivedStatus(@Path("conversation_id") conversationId: Long,
                          @Query("value") isArchived: Boolean): Call<Any>

    @GET("notifications")
    fun getNotifications(): Call<NotificationsResponse>

    /**
     * Both notification updates target a single notification by id; only the final path segment
     * selects read versus confirmed.
     */
    @PUT("notifications/{notificationId}/mark_as_read")
    fun putNotificationAsSeen(@Path("notificationId") notificationId: Long): Call<NotificationUpdateResponse>

    @PUT("notifications/{notificationId}/mark_as_confirmed")
    fun putNotificationAsConfirmed(@Path("notificationId") notificationId: Long): Call<NotificationUpdateResponse>

    /**
     * These manager routes mirror the new hire's own course, story and chapter routes, keyed by
     * the new hire's user id first.
     */
    @GET("manager/newhires/{id}/stories/{story_id}/chapters")
    fun getNewHireChapters(@Path("id") userId: Long,
                           @Path("story_id") storyId: Long): Call<List<NewHireChapter>>

    @GET("manager/newhires/{id}/courses/{course_id}/stories")
    fun getNewHireStories(@Path("id") userId: Long,
                          @Path("course_id") courseId: Long): Call<List<NewHireStory>>

    @POST("manager/newhires/{new_hire_id}/send_introduction_message")
    fun resendIntroduction(@Path("new_hire_id") newHireId: Long): Call<ResponseBody>

    @GET("courses/{id}/profile")
    fun getProfile(@Path("id") courseId: Long): Call<User>

    /**
     * Each nullable field is dropped from the form when null, so a null leaves that attribute out
     * of the request instead of sending an empty value. Numbers go as their text, so a
     * policyVersionAccepted of 2.0 is sent as "2.0".
     */
    @FormUrlEncoded
    @POST("courses/{id}/profile")
    fun postProfile(@Path("id") courseId: Long, @Field("first_name") firstName: String,
                    @Field("last_name") lastName: String,
                    @Field("description") description: String?,
                    @Field("phone_number") phoneNumber: String?,
                    @Field("skype") skype: String?,
                    @Field("linkedin_url") linkedinUrl: String?,
                    @Field("email") email: String?,
                    @Field("sub_category_id") subCategoryId: Long?,
                    @Field("image_url") imageUrl: String?,
                    @Field("job_title") jobTitle: String?,
                    @Field("department") department: String?,
                    @Field("twitter_url") twitterUrl: String?,
                    @Field("twitter_username") twitterUserName: String?,
                    @Field("linkedin_url") linkedInUrl: String?,
                    @Field("linkedin_username") linkedInUserName: String?,
                    @Field("facebook_url") faceBookUrl: String?,
                    @Field("facebook_username") faceBookName: String?,
                    @Field("instagram_url") instagramUrl: String?,
                    @Field("instagram_username") instagramName: String?,
                    @Field("policy_version_accepted") policyVersionAccepted: Double?,
                    @Field("first_day") firstDay: String?): Call<User>

    /**
     * Uses the same path as postProfile but sends a multipart body carrying only the picture file
     * part.
     */
    @Multipart
    @POST("courses/{id}/profile")
    fun postProfilePicture(@Path("id") courseId: Long, @Part file: MultipartBody.Part): Call<User>

    @GET("organizations")
    fun getOrganizations(): Call<List<Organization>>

    /**
     * The organization id goes in the query string, and the POST itself has an empty body.
     */
    @POST("set_organization")
    fun selectOrganization(@Query("id") organizationId: Long): Call<Organization>

    @GET("courses/{courseId}/search")
    fun searchCourse(@Path("courseId") courseId: Long, @Query("text") query: String?) :
            Call<CourseSearchItem>

    /**
     * Unlike the other id parameters, the category id is a String and is inserted into the path as
     * given.
     */
    @GET("information_categories/{id}")
    fun getInfoCategory(@Path("id") categoryId: String,
                        @Query("search") search: String?) : Call<Info>

    @GET("information_categories/signings/{id}")
    fun getSigning(@Path("id") signingId: Long):
            Call<Info.InfoItem>

    /**
     * The viewed item is identified by both its id and an item_type string, since one course
     * endpoint records views of different kinds of items.
     */
    @FormUrlEncoded
    @POST("courses/{id}/knowledge_item_viewed")
    fun postKnowledgeItemViewed(@Path("id") courseId: Long, @Field("item_id") itemId: Long, @Field("item_type") itemType: String):
            Call<ResponseBody>


    @GET("manager/checklists")
    fun getManagerChecklists():
            Call<ManagerChecklistResponse>
    
    /**
     * Mixes a user_id query parameter with a form-encoded checked field. checked is an Int, so it
     * is sent as its decimal text, and 1 becomes "1".
     */
    @FormUrlEncoded
    @POST("manager/checklists/{id}")
    fun postManagerChecklistItem(@Path("id") checklistItemId: Long,
                                 @Query("user_id") newHireId: Long,
                                 @Field("checked") checked: Int):
            Call<ManagerChecklistResponse>

    /**
     * Unlike the manager variant, this returns the course's updated checklist items as a list
     * rather than a wrapped response.
     */
    @FormUrlEncoded
    @POST("courses/{course_id}/checklists/{id}")
    fun postCheckListItemChecked(@Path("course_id") courseId: Long,
                                 @Path("id") checklistItemId: Long,
                                 @Field("checked") checked: Int):
            Call<List<CheckListItem>>

    /**
     * The code argument is sent under the language_id field name.
     */
    @FormUrlEncoded
    @POST("courses/{course_id}/select_language")
    fun postLanguageSelected(@Path("course_id") courseId: Long,
                             @Field("language_id") code: String):
            Call<LanguageTaltaza>

    @GET("courses/{id}/languages")
    fun getLanguages(@Path("id") courseId: Long):
            Call<List<LanguageTaltaza>>

    /**
     * The device type is sent as an integer form field.
     */
    @FormUrlEncoded
    @POST("courses/{id}/analytics")
    fun postCourseAnalytics(@Path("id") courseId: Long, @Field("device_type") deviceType: Int):
            Call<AnyResponse>


    /**
     * Kotlin callers that leave out os and notification_version send "android" and 3. Only token
     * and locale must be supplied.
     */
    @FormUrlEncoded
    @POST("account/gcm_token")
    fun postUpdatePushId(@Field("token") token: String,
                         @Field("locale") locale: String,
                         @Field("os") os: String = "android",
                         @Field("notification_version") pushNotificationsVersion: Int = 3): Call<AnyResponse>

    @GET("courses/{id}/information_categories")
    fun getInfoCategories(@Path("id") courseId: Long): Call<List<InformationCategory>>


    @GET("user_preferences")
    fun getManagePreferences(): Call<ManagePreferences>

    @FormUrlEncoded
    @POST("user_preferences")
    fun postManagePreferences(@Field("show_completed_checklist_items") showCompletedChecklistItems: Boolean):
            Call<ManagePreferences>

    @POST("users/delete_my_data")
    fun postDeleteDataRequest() :
            Call<AnyResponse>

    /**
     * The course id here is an Int, not the Long used by the other course routes, so callers
     * holding a Long id must convert it.
     */
    @FormUrlEncoded
    @POST("courses/{course_id}/save_rating")
    fun postCourseRating(@Path("course_id") courseId: Int,
                         @Field("id") id: Int,
                         @Field("rating") rating: Int): Call<ResponseBody>

    @GET("courses/{course_id}/leaderboards")
    fun getLeaderBoardData(@Path("course_id") courseId: Long):
            Call<LeaderBoardData>

    /**
     * Both leaderboard list methods share this path and the same parameters. The searchType path
     * segment selects the board, and a null page or search is omitted from the query.
     */
    @GET("courses/{course_id}/leaderboards/{searchType}")
    fun getLeaderBoardOverAllData(@Path("course_id") courseId: Long,
                                  @Path("searchType") searchType: String,
                                  @Query("page") page: Int?,
                                  @Query("search") search: String?): Call<LeaderBoardData>
    @GET("courses/{course_id}/leaderboards/{searchType}")
    fun getLeaderBoardIndividualData(@Path("course_id") courseId: Long,
                                     @Path("searchType") searchType: String,
                                     @Query("page") page: Int?,
                                     @Query("search") search: String?):
            Call<LeaderBoardData>

    /**
     * Asks for one user's leaderboard profile within the given course.
     */
    @GET("courses/{course_id}/leaderboards/{user_id}/profile")
    fun getLeaderBoardProfile(@Path("course_id") courseId: Long,
                              @Path("user_id") userId: Long):
            Call<LeaderboardProfile>

    /**
     * A PUT whose hide flag goes as a form field set to true or false.
     */
    @FormUrlEncoded
    @PUT("courses/{course_id}/leaderboards/anonymity")
    fun setLeaderBoardGroupAnonymity(@Path("course_id") courseId: Long,
                                     @Field("hide") hide: Boolean): Call<ResponseBody>

    @GET("manager/introduction")
    fun getMyIntroduction(): Call<ManagerIntroduction>

    /**
     * All three parts are nullable and skipped when null, so a call can update the title or
     * description without uploading a file.
     */
    @Multipart
    @POST("manager/introduction")
    fun saveMyIntroduction(@Part file: MultipartBody.Part?,
                           @Part title: MultipartBody.Part?,
                           @Part description: MultipartBody.Part?):
            Call<ResponseBody>

    @GET("manager/newhires/list")
    fun getAllNewHires(@Query("search") searchTerm: String?): Call<List<NewHire>>

    @GET("manager/newhires")
    fun getNewHires(@Query("search") searchTerm: String?): Call<List<NewHire>>

    /**
     * Adds a new hire by id in the query string, with an empty POST body.
     */
    @POST("manager/newhires")
    fun addNewHire(@Query("id") newHireId: Long): Call<ResponseBody>

    @DELETE("manager/newhires/{id}")
    fun deleteNewHire(@Path("id") newHireId: Long): Call<ResponseBody>

    @GET("manager/newhires/{id}")
    fun getProfileNewHire(@Path("id") newHireId: Long): Call<NewHire>

    @PUT("users/checklist_info_popup_seen")
    fun checkListInfoPopupSeen(): Call<AnyResponse>

    @FormUrlEncoded
    @POST("chapters/{id}/pages/{page_id}/favorite")
    fun postFavoritePage(@Path("id") chapterId: Long, @Path("page_id") pageId: Long,
                         @Field("is_favorite") isFavorite: Int):
            Call<Page>

    /**
     * Sends a caller-built body to a single page, with the same fixed desktop_answers=1 query that
     * getPages uses.
     */
    @POST("chapters/{id}/pages/{page_id}?desktop_answers=1")
    fun postPage(@Path("id") chapterId: Long, @Path("page_id") pageId: Long,
                 @Body body: RequestBody): Call<Page>

    @FormUrlEncoded
    @POST("account/recover_password")
    fun postRequestPassword(@Field("email") emailaddress: String): Call<AnyResponse>

    /**
     * Connect endpoints
     */
    @FormUrlEncoded
    @POST("connect/token")
    fun postLogin(@Field("username") username: String, @Field("password") password: String,
                  @Field("grant_type") grantType: String = "password",
                  @Field("scope") scope: String = "offline_access"): Call<Authentication>


    /**
     * Posts to connect/token like postLogin. The grant_type default switches from the password
     * grant to the refresh_token grant, in the OAuth 2.0 token-endpoint style, and both methods
     * default to the offline_access scope.
     */
    @FormUrlEncoded
    @POST("connect/token")
    fun postRefreshToken(@Field("refresh_token") token: String,
                         @Field("grant_type") grantType: String = "refresh_token",
                         @Field("scope") scope: String = "offline_access"): Call<Authentication>

    @GET("manager/newhires/pending")
    fun getPendingNewHires(@Query("search") searchTerm: String?, @Query("page") page: Int?) : Call<NewHireList>

    /**
     * approved and send_intro_message are independent booleans, both sent as true or false form
     * fields.
     */
    @POST("manager/newhires/{new_hire_id}/manager_approved")
    @FormUrlEncoded
    fun confirmNewHireInvitation(@Path("new_hire_id")newHireId: Long, @Field("approved") approved: Boolean, @Field("send_intro_message") sendIntroduction: Boolean): Call<ResponseBody>

    /**
     * Takes a caller-built RequestBody, so the media type and the field layout are decided by the
     * code that creates it.
     */
    @POST("account")
    fun postAccountProfile(@Body body: RequestBody): Call<AccountResponse>

    @POST("form")
    fun postHrForm(@Body body: RequestBody): Call<Any>

    /**
     * Multipart upload of a question id part and a file part; either is skipped when null.
     */
    @Multipart
    @POST("form/save_file")
    fun saveHrFormFile(@Part question_id : MultipartBody.Part?,
                        @Part file : MultipartBody.Part?): Call<HrFormAnswer>

    /**
     * Uses the same save_file path as the upload, but form-encoded, sending the question id and
     * the name of the file to remove.
     */
    @FormUrlEncoded
    @POST("form/save_file")
    fun removeHrFormFile(@Field("question_id")id:Long,@Field("file")file:String): Call<HrFormAnswer>

    /**
     * Mirrors saveHrFormFile, but for images on the save_image path.
     */
    @Multipart
    @POST("form/save_image")
    fun saveHrFormImage(@Part question_id : MultipartBody.Part?,
                       @Part image : MultipartBody.Part?): Call<HrFormAnswer>

    /**
     * Saves one form category by id using a caller-built body, through a PUT.
     */
    @PUT("form/save/{category_id}")
    fun saveHrFormCategory(@Path("category_id") categoryId : Long, @Body body: RequestBody): Call<Any>


    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    @POST("chat/messages/tutorial_seen")
    fun setMessageTutorialSeen(): Call<AnyResponse>

    /**
     * Sends the login code together with a flag that the form names disable_checked.
     */
    @FormUrlEncoded
    @POST("connect/2fa")
    fun post2FactorAuthenticationCode(@Field("login_code") code: String,
                                      @Field("disable_checked") disable2Fa: Boolean):
                                        Call<TwoFactorAuthResponse>

    /**
     * The leading slash makes Retrofit resolve this path against the host root, dropping any path
     * part of the base URL. The organization id is sent both as a form field and as a query
     * parameter.
     */
    @FormUrlEncoded
    @POST("/users/auth/saml/callback")
    fun postSsoLogin(@Field("organization_id") organizationId: Long,
                     @Query("organization_id") orgId: Long, @Field("SAMLResponse") saml: String):
            Call<Authentication>

    /**
     * Sends the email address to start single sign-on, and the reply is converted into SsoInfo.
     */
    @FormUrlEncoded
    @POST("connect/sso_url")
    fun postSsoStart(@Field("email") email: String): Call<SsoInfo>

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "account/gcm_token", hasBody = true)
    fun unlinkPushId(@Field("token") token: String): Call<AnyResponse>

    /**
     * Both query parameters are nullable and left out when null, so the request can ask for tips
     * without a language or search filter.
     */
    @GET("manager/tips")
    fun getTipsAndTricks(@Query("language_id") languageId: String?, @Query("search") search: String?): Call<TipsAndTricksResponse>

}
