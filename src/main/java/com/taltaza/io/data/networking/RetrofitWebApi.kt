/*
 * Turns each BaseRouter endpoint into a Retrofit call, runs it asynchronously and hands the caller
 * a Response holding either the decoded body or an Exception. Every request passes through one
 * lazily built OkHttp client. That client adds JSON, language and bearer-token headers, opens
 * session-timeout or access-revoked screens from token-endpoint replies, and on a 401 refreshes
 * the token and retries. Private helpers build the multipart and JSON bodies for uploads, forms
 * and messages. Failed responses are mapped by status to RequestException or TokenException. Token
 * refreshes from the authenticator and from validateRequest share one lock and save their result
 * through userPrefs.
 */
package com.taltaza.io.data.networking

import com.squareup.moshi.Moshi

import com.taltaza.io.models.Authentication
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.HrFormQuestion
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.NewHire
import com.taltaza.io.models.NewHireCourseStatus
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Page
import com.taltaza.io.models.messages.Message
import com.taltaza.io.models.messages.MessageRequest

import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter

import java.util.Date
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.squareup.moshi.Types
import com.taltaza.io.baseUrl
import com.taltaza.io.getSerializer
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.AccountResponse
import com.taltaza.io.models.ErrorResponse
import com.taltaza.io.models.HrFormAnswer
import com.taltaza.io.models.NewGroupResponse
import com.taltaza.io.models.Response
import com.taltaza.io.models.messages.MessageRequestBody
import com.taltaza.io.models.messages.MessageResponse
import com.taltaza.io.views.activities.AccessRevokeActivity
import com.taltaza.io.views.activities.SessionTimeoutActivity
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

const val UNAUTHORIZE_CODE = 403
const val UNAUTHORIZE_CODE_REFRESH_TOKEN = 401
const val TIMEOUT_CODE = 440
const val TIMEOUT_DESCRIPTION = "tokentimeout"


 /**
  * Built on first access and then reused. It combines Moshi's Kotlin reflection factory with the
  * model-specific type adapters and an RFC 3339 Date adapter; nullSafe lets that adapter read and
  * write JSON null as a null Date instead of failing.
  */
 val getMoshi: Moshi by lazy {
    Moshi.Builder()
       .add(KotlinJsonAdapterFactory())
       .add(Course.WelcomeTypeAdapter())
       .add(Course.DashboardTypeAdapter())
       .add(Authentication.RoleTypeAdapter())
       .add(CourseNotification.CourseNotificationTypeAdapter())
       .add(InformationCategory.InformationCategoryTypeAdapter())
       .add(Page.PageTypeAdapter())
       .add(NewHire.LastActionTypeAdapter())
       .add(NewHireCourseStatus.CourseStatusTypeAdapter())
       .add(NewHire.StartDateAdapter())
       .add(NewHire.PerformanceAdapter())
       .add(NewHire.CourseStatusAdapter())
       .add(Organization.ManagerToolkitOptionsAdapter())
       .add(HrFormQuestion.QuestionTypeAdapter())
       .add(Message.MessageTypeAdapter())
       .add(MessageRequest.MessageRequestReceiverTypeAdapter())
       .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe()).build()
 }

/**
 * userPrefs is read on every request for the access token and language, and is written when a
 * refresh succeeds. context builds the serializer and starts the timeout and access-revoked
 * activities.
 */
class RetrofitWebApi(val userPrefs: UserPrefsInterface, val context: Context) :
    WebApiInterface {

    /**
     * Built eagerly at construction, unlike the lazy members below. Retrofit decodes success
     * bodies with it and validateRequest decodes error bodies with it, so both use the same
     * adapters.
     */
    private val serializer: Moshi = getSerializer(context)

    /**
     * Lazy because property initializers run in declaration order, so an eager initializer here
     * would read client before client is initialized. The first request builds retrofit, then
     * client, then api.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(serializer))
            .client(client)
            .build()
    }

    /**
     * Shared by every call, including the token refresh. A connection has 30 seconds to open, and
     * a read or write may stall up to 600 seconds. The application interceptor sets headers, the
     * network interceptor logs, and the authenticator handles 401 replies.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(createHeadersInterceptor())
            .addNetworkInterceptor(createLoggingInterceptor())
            .cookieJar(TaltazaCookieJar())
            .authenticator(createAuthenticator())
            .build()
    }

    /**
     * Retrofit generates the API interface's implementation from its annotations on first use.
     * Each method returns a Call that does nothing until it is executed or enqueued.
     */
    private val api: TaltazaApi by lazy {
        retrofit.create(TaltazaApi::class.java)
    }

    // region Request Creation

    private val locker = Any()

    /**
     * OkHttp calls this when a response comes back 401. Returning a request retries with it;
     * returning null gives up and lets the 401 reach validateRequest. Example: a request sent with
     * Bearer A fails, but another thread has already stored token B, so it is retried with Bearer
     * B and no second refresh. If A is still stored, refreshAuthToken runs and the retry uses
     * whatever it saved.
     */
    private fun createAuthenticator(): Authenticator {
        return Authenticator { _, response ->
            if (response.request().url().toString() != baseUrl + "connect/token") {
                // locker is also taken by the background refresh in validateRequest, so refreshes
                // never overlap and later threads see the token saved by an earlier one.
                return@Authenticator synchronized(locker) {
                    // Read inside the lock, so it reflects any refresh that finished while this
                    // thread waited.
                    val currentToken = userPrefs.authentication?.accessToken
                    when {
                        // Token already replaced elsewhere, or refreshed successfully here
                        currentToken == null ||
                                "Bearer $currentToken" != response.request().header("Authorization") ||
                                refreshAuthToken() == null -> { // Retry with new token
                            // Re-read because the refresh in the condition may just have replaced
                            // it. The || conditions short-circuit left to right, so
                            // refreshAuthToken runs only when a token is stored and it matches the
                            // failed request's header.
                            val accessToken = userPrefs.authentication?.accessToken

                            // Reached when no token is stored at all; null ends the retry and
                            // leaves the 401 in place.
                            if (accessToken == null) null
                            else {
                                // Builds a copy of the failed request whose only Authorization
                                // value is the current bearer token.
                                response.request().newBuilder()
                                    .removeHeader("Authorization")
                                    .header("Authorization", "Bearer $accessToken")
                                    .build()
                            }

                        }
                        else -> null
                    }
                }
            } else null
        }
    }

    /**
     * Registered as an application interceptor, so it runs once per call, including the refresh
     * call that refreshAuthToken executes. Retries built by the authenticator do not pass through
     * it again; they keep the headers copied from the failed request.
     */
    private fun createHeadersInterceptor(): Interceptor {
        return Interceptor { chain ->
            if (chain.request().url().toString() == baseUrl + "connect/token") {
                val response = chain.proceed(chain.request())
                // A 440 reply from the token endpoint opens the session-timeout screen; the
                // response is still returned to the caller.
                if (response.code() == 440) {
                    val intent = Intent(context, SessionTimeoutActivity::class.java)
                    // Android requires this flag to start an activity from a context that is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                // A 403 reply opens the access-revoked screen; a reply has a single code, so at
                // most one of the two screens opens.
                if (response.code() == 403) {
                    val intent = Intent(context, AccessRevokeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                return@Interceptor response
            }
            // Read fresh for every request, so a token saved by a refresh is used by the next
            // call.
            val authToken = userPrefs.authentication?.accessToken
            // header replaces any value the Retrofit call set for the same name. Connection: close
            // stops OkHttp from keeping the socket for reuse after the response. LANGUAGE-ID falls
            // back to gb when no app language is stored.
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Connection", "close")
                .header("API-VERSION", "13")
                .header("LANGUAGE-ID", userPrefs.appLanguage ?: "gb")

            // With no stored token, the request keeps whatever Authorization header the call
            // itself set, if any.
            if (authToken != null) {
                request.removeHeader("Authorization")
                request.header("Authorization", "Bearer $authToken")
            }

            val url = chain.request().url().toString()

            // Any URL whose text contains /account loses its Authorization header, whether it was
            // set above or by the call. The match is a plain substring test on the full URL, so
            // longer paths and query strings with that text match too.
            if (url.contains("/account")) {
                request.removeHeader("Authorization")
            }

            return@Interceptor chain.proceed(request.build())
        }
    }

    /**
     * Added as a network interceptor, so it sees each request as actually sent, after header
     * rewriting and including authenticator retries. It is created with HttpLoggingInterceptor's
     * default settings.
     */
    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor()
    }

    /**
     * Builds the sign-up multipart form. The text fields are always sent, and each selected group
     * id becomes its own selected_groups[] part. Example: groups [3, 7] give two parts, 3 and 7,
     * and an empty list sends none.
     */
    private fun createAccountRequest(endpoint: BaseRouter.TaltazaEndpoint.PostAccountProfile): Call<AccountResponse> {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("first_name", endpoint.firstName)
        builder.addFormDataPart("last_name", endpoint.lastName)
        builder.addFormDataPart("first_day", endpoint.firstDay)
        builder.addFormDataPart("email", endpoint.email)
        builder.addFormDataPart("invitation_code", endpoint.invitationCode)
        builder.addFormDataPart("password", endpoint.password)

        endpoint.groups.forEach {
            builder.addFormDataPart("selected_groups[]", it.toString())
        }

        // The image part is added only for a non-null, non-empty path; the file is read from disk
        // when the body is written, not here.
        if (!endpoint.uri.isNullOrEmpty()) {
            val file = File(endpoint.uri)
            // Labelled image/jpeg regardless of the file's real format.
            val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)

            val avatarPart = MultipartBody.Part.createFormData(
                "image",
                file.name,
                requestBody
            )
            builder.addPart(avatarPart)
        }

        val body = builder.build()

        return api.postAccountProfile(body)
    }

    /**
     * Builds the multipart form for a page submission. time_spent is always sent; map answers
     * become state[key] fields and list answers become repeated state[key][] fields.
     */
    private fun createPostPageRequest(endpoint: BaseRouter.TaltazaEndpoint.PostPage): Call<Page> {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("time_spent", endpoint.postData.timeSpend.toString())

        endpoint.postData.answers?.forEach {
            builder.addFormDataPart("state[" + it.key + "]", it.value)
        }

        endpoint.postData.arrayAnswers?.forEach {
            // A key with an empty list still sends one state[key][] field holding the literal text
            // [], so the key reaches the server; an empty key with an empty list sends nothing.
            // Example: {q1: []} gives one field [], and {q2: [a, b]} gives two fields, a and b.
            if (it.value.isEmpty() && it.key.length > 0) {
                builder.addFormDataPart("state[" + it.key + "][]", "[]")
            }

            it.value.forEach { answer ->
                builder.addFormDataPart("state[" + it.key + "][]", answer)
            }
        }

        // A non-null text is sent as state[text], after the per-key answers.
        endpoint.postData.text?.let {
            builder.addFormDataPart("state[text]", it)
        }

        val imagePath = endpoint.postData.imageUri

        // There are three cases. Null sends no image field; the literal string null sends a plain
        // image field whose value is null; anything else is uploaded as the file at that path.
        if (imagePath != null) {
            if (imagePath != "null") {
                val file = File(imagePath)

                val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)

                val avatarPart =
                    MultipartBody.Part.createFormData("image", file.name, requestBody)

                builder.addPart(avatarPart)

            } else {
                builder.addFormDataPart("image", "null")
            }

        }

        val body = builder.build()

        // chapterId and pageId go into the call's own parameters, separate from the form body.
        return api.postPage(endpoint.chapterId, endpoint.pageId, body)
    }

    /**
     * Builds the introduction upload. A media part is attached only when both uri and contentType
     * are present; a content type containing video is sent under the video field, and any other
     * under image. Title and description are always sent, and a missing one is replaced by an
     * empty value.
     */
    private fun createPostIntroductionRequest(endpoint: BaseRouter.TaltazaEndpoint.PostMyIntroduction): Call<ResponseBody> {
        var imagePart: MultipartBody.Part? = null

        if (endpoint.uri != null && endpoint.contentType != null) {
            val file = File(endpoint.uri)
            // The declared MIME type comes straight from contentType, so the server sees whatever
            // type the caller passed.
            val requestBody = RequestBody.create(MediaType.parse(endpoint.contentType), file)

            imagePart =

                if (endpoint.contentType.contains("video")) MultipartBody.Part.createFormData(
                    "video",
                    file.name,
                    requestBody
                )
                else MultipartBody.Part.createFormData("image", file.name, requestBody)
        }
        val titlePart = MultipartBody.Part.createFormData(
            "title",
            endpoint.title ?: ""
        )
        val descriptionPart = MultipartBody.Part.createFormData(
            "description",
            endpoint.description ?: ""
        )
        return api.saveMyIntroduction(imagePart, titlePart, descriptionPart)
    }

    /**
     * Uploads one image answer: the file at endpoint.uri as the image part, with its contentType,
     * paired with a question_id field.
     */
    private fun createPostHrFormImageRequest(endpoint: BaseRouter.TaltazaEndpoint.PostHrFormImage): Call<HrFormAnswer> {
        val contentType = endpoint.contentType

        val file = File(Uri.parse(endpoint.uri).toString())
        val requestBody = RequestBody.create(MediaType.parse(contentType), file)

        val imagePart = MultipartBody.Part.createFormData("image", file.name, requestBody)
        val questionPart =
            MultipartBody.Part.createFormData("question_id", endpoint.questionId.toString())

        return api.saveHrFormImage(questionPart, imagePart)
    }

    /**
     * Same shape as the image upload, but the file comes from endpoint.path and goes under the
     * file field.
     */
    private fun createPostHrFormFileRequest(endpoint: BaseRouter.TaltazaEndpoint.PostHrFormFile): Call<HrFormAnswer> {
        val contentType = endpoint.contentType

        val file = File(Uri.parse(endpoint.path).toString())
        val requestBody = RequestBody.create(MediaType.parse(contentType), file)

        val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        val questionPart =
            MultipartBody.Part.createFormData("question_id", endpoint.questionId.toString())

        return api.saveHrFormFile(questionPart, filePart)
    }

    /**
     * Both HR form submissions send the answers as one JSON body; this one posts without a
     * category, and the next saves them under endpoint.categoryId.
     */
    private fun createPostHrFormRequest(endpoint: BaseRouter.TaltazaEndpoint.PostHrForm): Call<Any> {
        val encoded = serializeHrFormAnswers(endpoint.answers)
        return api.postHrForm(encoded)
    }

    private fun createPostHrFormCategoryRequest(endpoint: BaseRouter.TaltazaEndpoint.PostHrFormCategory): Call<Any> {
        val encoded = serializeHrFormAnswers(endpoint.answers)
        return api.saveHrFormCategory(endpoint.categoryId, encoded)
    }

    /**
     * Wraps the answers in AnswerData and encodes them as UTF-8 JSON.
     */
    private fun serializeHrFormAnswers(answers: List<HrFormAnswer>): RequestBody {
        val newAnswers = AnswerData(answers)


        // A fresh Moshi is built on every call with only the Date and Kotlin reflection adapters,
        // so none of the model-specific adapters listed in getMoshi apply here. Dates are written
        // in RFC 3339 form.
        val newMoshi = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(KotlinJsonAdapterFactory())
            .build()

        val type = Types.newParameterizedType(
            AnswerData::class.java,
            List::class.java,
            HrFormAnswer::class.java
        )
        val jsonAdapter = newMoshi.adapter<AnswerData>(type)

        val json = jsonAdapter.toJson(newAnswers)

        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
    }

    /**
     * The body depends on the attachment. With one, the message goes as multipart; without one,
     * the whole MessageRequest is encoded as JSON.
     */
    private fun createPostConversationMessage(endpoint: BaseRouter.TaltazaEndpoint.PostConversationMessage): Call<MessageResponse> {
        if (endpoint.message.message.attachment != null) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // The attachment is a local file path. Its MIME type comes from attachmentType, or is
            // image/jpeg when that is null.
            val file = File(endpoint.message.message.attachment)
            val attachmentType = endpoint.message.message.attachmentType
            val imageRequestBody =
                RequestBody.create(MediaType.parse(attachmentType ?: "image/jpeg"), file)
            val attachment =
                MultipartBody.Part.createFormData("message[attachment]", file.name, imageRequestBody)
            // receiverType.type supplies the message_to text, and receiverId is sent as
            // message[to].
            val messageTo = MultipartBody.Part.createFormData("message_to", endpoint.message.receiverType.type)
            val receiverId =
                MultipartBody.Part.createFormData("message[to]", endpoint.message.message.receiverId.toString())
            val messageBody = endpoint.message.message.body

            // A null or empty body is replaced by a single dot, so the multipart message always
            // carries body text alongside the attachment.
            val body = MultipartBody.Part.createFormData("message[body]",
                if (messageBody.isNullOrEmpty() ) "." else messageBody)

            return api.postPictureMessage(
                messageTo,
                receiverId, body, attachment
            )
        } else {
            // Built per call with the Kotlin reflection factory and the receiver-type adapter,
            // then used to encode the request as UTF-8 JSON.
            val newMoshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(MessageRequest.MessageRequestReceiverTypeAdapter())
                .build()

            val type = Types.newParameterizedType(
                MessageRequest::class.java,
                MessageRequestBody::class.java
            )

            val jsonAdapter = newMoshi.adapter<MessageRequest>(type)

            val json = jsonAdapter.toJson(endpoint.message)

            val jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

            return api.postMessage(jsonBody)
        }
    }

    /**
     * Builds the create-group form. The avatar part is included only for a non-empty path, and
     * every member id becomes a repeated group[users][] field. group[name] is always sent, last.
     */
    private fun createPostGroupConversationMessage(endpoint: BaseRouter.TaltazaEndpoint.PostGroupConversation): Call<NewGroupResponse> {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        if(endpoint.groupAvatarPath.isNotEmpty()) {
            val file = File(endpoint.groupAvatarPath)
            val requestBody = RequestBody.create(MediaType.parse(endpoint.contentType), file)
            val avatarPart =
                MultipartBody.Part.createFormData("group[avatar]", file.name, requestBody)
            builder.addPart(avatarPart)
        }

        endpoint.members.forEach {
            builder.addFormDataPart("group[users][]", it.toString())
        }
        builder.addPart(MultipartBody.Part.createFormData("group[name]", endpoint.groupName))

        return api.postCreateGroupConversation(builder.build())
    }

    /**
     * Builds a partial update: the avatar, the member list and the name are each sent only when
     * non-null and non-empty, so a null field has no entry in the form. groupId goes into the
     * call's own parameter.
     */
    private fun createUpdateGroupCOnversationMessage(endpoint: BaseRouter.TaltazaEndpoint.UpdateGroupConversation): Call<Any> {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)


        if (endpoint.newGroupAvatar != null && endpoint.newGroupAvatar.isNotEmpty()) {
            val file = File(endpoint.newGroupAvatar)
            val requestBody = RequestBody.create(MediaType.parse(endpoint.contentType), file)
            val avatarPart =
                MultipartBody.Part.createFormData("group[avatar]", file.name, requestBody)
            builder.addPart(avatarPart)
        }


        // A non-empty list sends every id as a repeated group[users][] field, the same encoding
        // used for group creation.
        if (endpoint.newListOfUsers != null && endpoint.newListOfUsers.isNotEmpty()) {
            endpoint.newListOfUsers.forEach {
                builder.addFormDataPart("group[users][]", it.toString())
            }
        }

        if (endpoint.newGroupName != null && endpoint.newGroupName.isNotEmpty()) {
            builder.addPart(MultipartBody.Part.createFormData("group[name]", endpoint.newGroupName))
        }
        return api.updateGroupConversation(endpoint.groupId, builder.build())
    }

    /**
     * Maps an endpoint to its Retrofit call, either directly or through one of the body builders
     * above, without starting it. The final cast is unchecked because generics are erased. A T
     * that does not match the endpoint's real response type is not caught here; it fails later
     * when the caller uses the data.
     */
    private fun <T> getCallForEndpoint(_endpoint: BaseRouter.TaltazaEndpoint): Call<T>? {
        val endpoint = _endpoint

        // call must be definitely assigned after the when, so each endpoint type needs its own
        // branch.
        val call: Call<*>?

        when (endpoint) {
            is BaseRouter.TaltazaEndpoint.GetOrganizations -> {
                call = api.getOrganizations()
            }
            is BaseRouter.TaltazaEndpoint.GetCourses -> {
                call = api.getCourses()
            }
            is BaseRouter.TaltazaEndpoint.GetCourse -> {
                call = api.getCourse(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.GetCourseNotifications -> {
                call = api.getNotifications()
            }
            is BaseRouter.TaltazaEndpoint.PutNotificationAsSeen -> {
                call = api.putNotificationAsSeen(endpoint.notificationId)
            }
            is BaseRouter.TaltazaEndpoint.PutNotificationAsConfirmed -> {
                call = api.putNotificationAsConfirmed(endpoint.notificationId)
            }
            is BaseRouter.TaltazaEndpoint.PostCourseAnalytics -> {
                call = api.postCourseAnalytics(endpoint.courseId, endpoint.deviceType)
            }
            is BaseRouter.TaltazaEndpoint.GetManagePreferences -> {
                call = api.getManagePreferences()
            }
            is BaseRouter.TaltazaEndpoint.PostManagePreferences -> {
                call = api.postManagePreferences(endpoint.showCompletedChecklistItems)
            }
            is BaseRouter.TaltazaEndpoint.PostLogin -> {
                call = api.postLogin(endpoint.username, endpoint.password)
            }
            is BaseRouter.TaltazaEndpoint.PostUpdatePushId -> {
                call = api.postUpdatePushId(endpoint.token, endpoint.locale)
            }
            is BaseRouter.TaltazaEndpoint.UnlinkPushId -> {
                call = api.unlinkPushId(endpoint.token)
            }
            is BaseRouter.TaltazaEndpoint.DeleteLogout -> {
                call = api.deleteLogout(endpoint.authenticationToken)
            }
            is BaseRouter.TaltazaEndpoint.CheckListInfoPopupSeen -> {
                call = api.checkListInfoPopupSeen()
            }
            is BaseRouter.TaltazaEndpoint.PostResetPassword -> {
                call = api.postRequestPassword(endpoint.email)
            }
            is BaseRouter.TaltazaEndpoint.Post2FactorAuthenticationCode -> {
                call = api.post2FactorAuthenticationCode(endpoint.code, endpoint.disable2Fa)
            }
            is BaseRouter.TaltazaEndpoint.GetProfile -> {
                call = api.getProfile(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.PostDeleteRequest -> {
                call = api.postDeleteDataRequest()
            }
            is BaseRouter.TaltazaEndpoint.PostProfile -> {
                call = api.postProfile(
                    endpoint.courseId,
                    endpoint.userdata.firstName,
                    endpoint.userdata.lastName,
                    endpoint.userdata.description,
                    endpoint.userdata.phoneNumber,
                    endpoint.userdata.skype,
                    endpoint.userdata.linkedinUrl,
                    endpoint.userdata.email,
                    endpoint.userdata.subCategoryId,
                    endpoint.userdata.imageUrl,
                    endpoint.userdata.jobTitle,
                    endpoint.userdata.department,
                    endpoint.userdata.twitterUrl,
                    endpoint.userdata.twitterUrl,
                    endpoint.userdata.linkedinUrl,
                    endpoint.userdata.instagramUrl,
                    endpoint.userdata.linkedInUserName,
                    endpoint.userdata.faceBookUrl,
                    endpoint.userdata.faceBookName,
                    endpoint.userdata.instagramName,
                    endpoint.userdata.policyVersionAccepted,
                    getDateString(endpoint.userdata.firstDay)
                )
            }
            is BaseRouter.TaltazaEndpoint.PostProfileImage -> {
                // The profile picture is read from endpoint.uri as a file path and sent under
                // image with the caller's contentType.
                val file = File(endpoint.uri)
                val requestBody = RequestBody.create(MediaType.parse(endpoint.contentType), file)
                val avatarPart =
                    MultipartBody.Part.createFormData("image", file.name, requestBody)

                call = api.postProfilePicture(endpoint.courseId, avatarPart)
            }
            is BaseRouter.TaltazaEndpoint.GetStories -> {
                call = api.getStories(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.GetChapters -> {
                call = api.getChapters(endpoint.storyId)
            }
            is BaseRouter.TaltazaEndpoint.GetPages -> {
                call = api.getPages(endpoint.chapterId)
            }
            is BaseRouter.TaltazaEndpoint.PostPage -> {
                call = createPostPageRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.PostFavoritePage -> {
                // Booleans go over the wire as 1 or 0 through the toInt extension at the end of
                // the class.
                call =
                    api.postFavoritePage(endpoint.chapterId, endpoint.pageId, endpoint.isFavorite.toInt())
            }
            is BaseRouter.TaltazaEndpoint.GetFavoritePages -> {
                call = api.getFavoritePages(endpoint.courseId, endpoint.searchTerm)
            }
            is BaseRouter.TaltazaEndpoint.GetInformationCategories -> {
                call = api.getInfoCategories(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.GetInformationCategory -> {
                call = api.getInfoCategory(endpoint.categoryId, endpoint.search)
            }
            is BaseRouter.TaltazaEndpoint.GetSigning -> {
                call = api.getSigning(endpoint.signingId)
            }
            is BaseRouter.TaltazaEndpoint.PostKnowledgeItemViewed -> {
                call =
                    api.postKnowledgeItemViewed(endpoint.courseId, endpoint.itemId, endpoint.itemType)
            }
            is BaseRouter.TaltazaEndpoint.GetCheckList -> {
                call = api.getCheckLists(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.PostSetCheckListItem -> {
                call = api.postCheckListItemChecked(
                    endpoint.courseId,
                    endpoint.checklistItemId,
                    endpoint.checked.toInt()
                )
            }
            is BaseRouter.TaltazaEndpoint.PostSsoStart -> {
                call = api.postSsoStart(endpoint.email)
            }
            is BaseRouter.TaltazaEndpoint.PostSsoLogin -> {
                call =
                    api.postSsoLogin(endpoint.organizationId, endpoint.organizationId, endpoint.saml)
            }
            is BaseRouter.TaltazaEndpoint.GetLanguages -> {
                call = api.getLanguages(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.PostSetLanguage -> {
                call = api.postLanguageSelected(endpoint.courseId, endpoint.languageCode)
            }
            is BaseRouter.TaltazaEndpoint.PostCourseRating -> {
                call =
                    api.postCourseRating(endpoint.courseId, endpoint.courseId, endpoint.rating)
            }
            is BaseRouter.TaltazaEndpoint.GetCheckInvitationCode -> {
                call = api.getCheckInvitationCode(endpoint.invitationCode)
            }
            is BaseRouter.TaltazaEndpoint.PutValidateAccount -> {
                call =
                    api.putValidateAccount(endpoint.invitationCode, endpoint.email, endpoint.password)
            }
            is BaseRouter.TaltazaEndpoint.PostAccountProfile -> {
                call = createAccountRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.GetFollowers -> {
                call = api.getFollowers()
            }
            is BaseRouter.TaltazaEndpoint.GetNewHires -> {
                call = api.getNewHires(endpoint.searchTerm)
            }
            is BaseRouter.TaltazaEndpoint.GetNewHireStories -> {
                call = api.getNewHireStories(endpoint.userId, endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.GetNewHireChapters -> {
                call = api.getNewHireChapters(endpoint.userId, endpoint.storyId)
            }
            is BaseRouter.TaltazaEndpoint.GetConfirmedNewHires -> {
                call = api.getConfirmedNewHires(endpoint.searchTerm, endpoint.page)
            }
            is BaseRouter.TaltazaEndpoint.GetPendingNewHires -> {
                call = api.getPendingNewHires(endpoint.searchTerm, endpoint.page)
            }
            is BaseRouter.TaltazaEndpoint.GetProfileNewHire -> {
                call = api.getProfileNewHire(endpoint.newHireId)
            }
            is BaseRouter.TaltazaEndpoint.GetAllNewHires -> {
                call = api.getAllNewHires(endpoint.searchTerm)
            }
            is BaseRouter.TaltazaEndpoint.AddNewHire -> {
                call = api.addNewHire(endpoint.newHireId)
            }
            is BaseRouter.TaltazaEndpoint.DeleteNewHire -> {
                call = api.deleteNewHire(endpoint.newHireId)
            }
            is BaseRouter.TaltazaEndpoint.GetAvailableManagers -> {
                call = api.getAvailableManagers()
            }
            is BaseRouter.TaltazaEndpoint.ForwardToExistingManager -> {
                call =
                    api.forwardToExistingManager(endpoint.newHireId, endpoint.managerId, endpoint.eventType)
            }
            is BaseRouter.TaltazaEndpoint.ForwardToNewManager -> {
                call = api.forwardToNewManager(
                    endpoint.newHireId,
                    endpoint.email,
                    endpoint.firstName,
                    endpoint.lastName,
                    endpoint.eventType
                )
            }
            is BaseRouter.TaltazaEndpoint.GetMyIntroduction -> {
                call = api.getMyIntroduction()
            }
            is BaseRouter.TaltazaEndpoint.PostMyIntroduction -> {
                call = createPostIntroductionRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.ConfirmNewHireInvitation -> {
                call = api.confirmNewHireInvitation(
                    endpoint.newHireId,
                    endpoint.acceptInvitation,
                    endpoint.sendIntroduction
                )
            }
            is BaseRouter.TaltazaEndpoint.ReSendIntroduction -> {
                call = api.resendIntroduction(endpoint.newHireId)
            }
            is BaseRouter.TaltazaEndpoint.GetManagerTipsAndTricks -> {
                call = api.getTipsAndTricks(endpoint.languageId, endpoint.search)
            }
            is BaseRouter.TaltazaEndpoint.GetHrFormQuestions -> {
                call = api.getHrForm(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.PostHrFormImage -> {
                call = createPostHrFormImageRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.PostHrFormFile -> {
                call = createPostHrFormFileRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.PostHrFormCategory -> {
                call = createPostHrFormCategoryRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.PostHrForm -> {
                call = createPostHrFormRequest(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.GetConversationUsers -> {
                call = api.getConversationUsers()
            }
            is BaseRouter.TaltazaEndpoint.PostConversationMessage -> {
                call = createPostConversationMessage(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.PostGroupConversation -> {
                call = createPostGroupConversationMessage(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.GetConversations -> {
                call = api.getConversations()
            }
            is BaseRouter.TaltazaEndpoint.AuthorizePusherChannel -> {
                call = api.authorizePusherChannel(endpoint.channelName, endpoint.socketId)
            }
            is BaseRouter.TaltazaEndpoint.GetConversationMessages -> {
                call = api.getConversationMessages(endpoint.conversationId)
            }
            is BaseRouter.TaltazaEndpoint.MarkMessageAsSeen -> {
                // The seen flag is always sent as true, and groupId is passed along with the
                // message id.
                call = api.markMessageAsSeen(endpoint.messageId, true, endpoint.groupId)
            }
            is BaseRouter.TaltazaEndpoint.MarkTutorialAsSeen -> {
                call = api.setMessageTutorialSeen()
            }
            is BaseRouter.TaltazaEndpoint.UpdateGroupConversation -> {
                call = createUpdateGroupCOnversationMessage(endpoint)
            }
            is BaseRouter.TaltazaEndpoint.GetConversationWithUser -> {
                call = api.getConversationWithUser(endpoint.messagesId)
            }
            is BaseRouter.TaltazaEndpoint.RemoveConversation -> {
                call = api.removeConversation(endpoint.conversationId)
            }
            is BaseRouter.TaltazaEndpoint.SetArchivedStatus -> {
                call = api.setArchivedStatus(endpoint.conversationId, endpoint.isArchived)
            }
            is BaseRouter.TaltazaEndpoint.SelectOrganization -> {
                call = api.selectOrganization(endpoint.organizationId)
            }
            is BaseRouter.TaltazaEndpoint.GetManagerChecklists -> {
                call = api.getManagerChecklists()
            }
            is BaseRouter.TaltazaEndpoint.PostSetManagerChecklistItem -> {
                call = api.postManagerChecklistItem(
                    endpoint.checklistItemId,
                    endpoint.newHireId,
                    endpoint.checked.toInt()
                )
            }
            is BaseRouter.TaltazaEndpoint.RemoveHrFormFile -> {
                call = api.removeHrFormFile(endpoint.questionId, "")
            }
            is BaseRouter.TaltazaEndpoint.SetLeaderBoardGroupAnonymity -> {
                call = api.setLeaderBoardGroupAnonymity(endpoint.courseId, endpoint.hide)
            }
            is BaseRouter.TaltazaEndpoint.GetLeaderBoardProfile -> {
                call = api.getLeaderBoardProfile(endpoint.courseId, endpoint.userId)
            }
            is BaseRouter.TaltazaEndpoint.GetLeaderBoardData -> {
                call = api.getLeaderBoardData(endpoint.courseId)
            }
            is BaseRouter.TaltazaEndpoint.GetLeaderBoardIndividualData -> {
                call = api.getLeaderBoardIndividualData(
                    endpoint.courseId, endpoint.searchType,
                    endpoint.page, endpoint.search
                )
            }
            is BaseRouter.TaltazaEndpoint.GetLeaderBoardOverAllData -> {
                call = api.getLeaderBoardOverAllData(
                    endpoint.courseId, endpoint.searchType,
                    endpoint.page, endpoint.search
                )
            }
            is BaseRouter.TaltazaEndpoint.SearchCourse -> {
                call = api.searchCourse(endpoint.courseId, endpoint.query)
            }
        }

        @Suppress("UNCHECKED_CAST")
        return call as? Call<T>
    }

    /**
     * Formats as yyyy-MM-dd in the device's default time zone and locale, or returns an empty
     * string for null. A new SimpleDateFormat is created on each call, so no formatter instance is
     * shared.
     */
    private fun getDateString(date: Date?): String {
        val format = SimpleDateFormat("yyyy-MM-dd")

        return if (date == null) {
            ""
        } else {
            format.format(date)
        }
    }

    /**
     * Exchanges the stored refresh token for new credentials synchronously on the calling thread,
     * so it must not run on the main thread. Both callers run it on a background thread while
     * holding locker. Success saves the body and returns null; an unsuccessful reply or an empty
     * body returns an Exception rather than throwing. It throws only when no authentication is
     * stored, or when execute itself fails.
     */
    private fun refreshAuthToken(): Exception? {
        val authentication =
            userPrefs.authentication ?: throw Exception("No authentication")

        // Goes through the same client. The header interceptor sends it unchanged and may open the
        // timeout or access-revoked screen, and the authenticator ignores a 401 on it.
        val newTokenCall = api.postRefreshToken(authentication.refreshToken)
        val response = newTokenCall.execute()

        if (response.isSuccessful && response.body() != null) {
            // Saving here is what lets the authenticator's retry and the header interceptor's next
            // request pick up the new access token.
            userPrefs.saveAuthentication(response.body())
        } else return Exception("Auth error")

        return null
    }

    // endregion

    // region Request Execution

    override fun <T> doRequest(
        router: BaseRouter,
        completion: (Response<T>) -> Unit
    ) {
        // Builds the call for the router's endpoint and enqueues it. completion is called once,
        // with data or with an error, from Retrofit's callback, which on Android runs on the main
        // thread.
        val call = getCallForEndpoint<T>(router.endpoint)

        // Even without a call, the caller still gets exactly one completion, carrying a generic
        // error.
        if (call == null) {
            completion(Response(data = null, error = Exception("Something went wrong")))

            return
        }

        call.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e("** Failure in retrofit", t.toString())

                // onFailure covers transport problems such as timeouts or no network, plus
                // failures while building the request or decoding the body. A Throwable that is
                // not an Exception, such as an Error, is reported as a generic Exception.
                val e = t as? Exception

                if (e != null) {
                    completion(
                        Response(
                            data = null,
                            error = e
                        )
                    )
                } else completion(Response(data = null, error = Exception("Something went wrong")))
            }

            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
                // Every HTTP reply lands here, including 4xx and 5xx, so status checking is left
                // to validateRequest.
                val error = validateRequest(response)

                // The body is dropped whenever there is an error. A successful reply without a
                // body yields null data and a null error, so callers must handle both being null.
                val data = if (error == null) response.body()
                else null

                if (error != null) Log.e("error in request", error.toString())

                completion(
                    Response(
                        data = data,
                        error = error
                    )
                )
            }
        })
    }

    /**
     * Fetches a file from the given URL through the same client and headers. Any non-2xx reply
     * becomes one fixed error, without parsing the error body or calling validateRequest, so a 401
     * here does not start the background refresh. The ResponseBody is passed on unread, and the
     * caller has to consume and close it.
     */
    override fun downloadFile(url: String, completion: (Response<ResponseBody>) -> Unit) {
        api.downloadFile(url).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("** Failure in retrofit", t.toString())

                val e = t as? Exception

                if (e != null) {
                    completion(
                        Response(
                            data = null,
                            error = e
                        )
                    )
                } else completion(Response(data = null, error = Exception("Something went wrong")))
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: retrofit2.Response<ResponseBody>
            ) {
                if (response != null && response.isSuccessful) {
                     completion(
                         Response(
                             data = response.body(),
                             error = null
                         )
                     )
                } else {
                    completion(
                        Response(
                            data = null,
                            error = Exception("File download failed")
                        )
                    )
                }
            }
        })
    }
    // endregion

    // region Request Validation

    fun <T> validateRequest(response: retrofit2.Response<T>): Exception? {
        // Returns null for a 2xx reply; otherwise it returns an Exception chosen by status code,
        // with the error body decoded into ErrorResponse when it parses. 400, 403, 404 and 500
        // through 600 inclusive give RequestException with the server's description or a fixed
        // fallback. Any other unsuccessful code, such as 409, gives a plain Exception without the
        // parsed body. Example: a 404 with no body gives RequestException(Not found, null).
        try {
            if (!response.isSuccessful) {

                // Decoded with the shared serializer. A body that is not valid ErrorResponse JSON
                // makes fromJson throw, and the catch at the end returns that exception instead of
                // a status-based one.
                val error =
                    response.errorBody()?.let {
                        serializer.adapter(ErrorResponse::class.java).fromJson(it.source())
                    }

                return when (response.code()) {
                    400 -> RequestException(error?.errorDescription ?: "Invalid input", error)
                    // A 401 arrives here only after the client's authenticator returned null for
                    // it.
                    401 -> {
                        // error?.error is null when nothing parsed, and equals on a null receiver
                        // gives false, so an unparsed 401 is treated as a token problem. Example:
                        // an ErrorResponse whose error is account_locked and whose description is
                        // X gives RequestException(X).
                        val isAccountLocked = error?.error.equals("account_locked")
                        val description = error?.errorDescription ?: "Invalid auth token"

                        if (isAccountLocked) {
                            RequestException(description, error)
                        } else {
                            // The refresh runs on a background thread and its result is ignored,
                            // so TokenException is returned whether the refresh works or not.
                            Thread {
                                try {
                                    // Takes locker, so it cannot overlap an authenticator refresh.
                                    // refreshAuthToken throws when no authentication is stored,
                                    // and the catch only logs that.
                                    synchronized(locker) { refreshAuthToken() }
                                } catch (e: Exception) {
                                    Log.e("error in refresh", e.toString())
                                }
                            }.start()

                            // Returned at once, so the caller can tell a token failure from other
                            // errors by its type while the refresh thread may still be running.
                            TokenException(description, error)
                        }
                    }
                    403 -> RequestException(error?.errorDescription ?: "No permission", error)
                    404 -> RequestException(error?.errorDescription ?: "Not found", error)
                    in 500..600 -> RequestException(
                        error?.errorDescription ?: "Server error",
                        error
                    )
                    else -> Exception("Something went wrong")
                }
            }

            return null
        } catch (e: Exception) {
            // Parsing failures are returned, not thrown, so onResponse still reports them through
            // completion.
            return e
        }
    }
    // endregion

    fun Boolean.toInt() = if (this) 1 else 0
}
