/*
 * Stands in for the web API by answering each router's endpoint with JSON parsed from bundled
 * files, or with fixed values, shaped by the current status. doRequest hands the router to
 * execute, which picks a reply by status; in the normal case getEndpointJson picks a file per
 * endpoint and getBufferedSource opens it. With a context, files come from raw resources, the work
 * runs in the background and the callback runs on the UI thread; without one, files come from the
 * test resources folder and everything runs on the caller's thread. The status field is mutable,
 * and execute itself can switch it from AUTH_ERROR to NORMAL.
 */
package com.taltaza.io.mocks

import android.content.Context
import com.squareup.moshi.Moshi
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.networking.BaseRouter
import com.taltaza.io.data.networking.BaseRouter.TaltazaEndpoint
import com.taltaza.io.data.networking.RequestException
import com.taltaza.io.data.networking.WebApiInterface
import com.taltaza.io.data.networking.getMoshi
import com.taltaza.io.models.Authentication
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Course
import com.taltaza.io.models.FavoriteResponse
import com.taltaza.io.models.Info
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.Page
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story
import com.taltaza.io.models.User
import com.google.common.reflect.TypeToken
import okhttp3.internal.io.FileSystem
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import okio.BufferedSource
import okio.Okio
import okhttp3.ResponseBody
import java.io.File

/**
 * Mocks the web API by serving canned JSON responses, depending on [status].
 */
class MockWebApi(
        val context: Context?,
        var status: Status,
        val userPrefs: UserPrefsInterface
) : WebApiInterface {
    /**
     * One shared Moshi instance parses every canned JSON file.
     */
    val moshi: Moshi = getMoshi

    /**
     * The completion is called once in either branch: on the UI thread when a context exists,
     * otherwise directly.
     */
    override fun <T> doRequest(router: BaseRouter, completion: (Response<T>) -> Unit) {
        context?.let {
            runAsync {
                val response = execute<T>(router)

                runOnUiThread {
                    completion(response)
                }
            }
        } ?: run {
            // Without a context the call is synchronous, so a plain JVM test receives the response
            // before doRequest returns.
            completion(execute<T>(router))
        }
    }

    override fun downloadFile(url: String, completion: (Response<ResponseBody>) -> Unit) {
        TODO("not implemented")
    }

    private fun getBasePath(): String {
        // Looks for an entry named "app" in the working directory; from the project root the path
        // is used as is, while from a subfolder such as the module folder the "../" prefix climbs
        // one level to reach the same resources folder.
        return if (File("./").list().contains("app")) {
            "./app/src/androidTest/resources/"
        } else {
            "../" + "./app/src/androidTest/resources/"
        }
    }

    // Reads from raw resources on a device, from the test resources folder otherwise
    private fun getBufferedSource(resource: Int, file: String): BufferedSource {
        // Off device the file name gets a ".json" suffix, so "GetProfile" opens "<base
        // path>GetProfile.json".
        return context?.let {
            Okio.buffer(Okio.source(it.resources.openRawResource(resource)))
        } ?: Okio.buffer(FileSystem.SYSTEM.source(File("${getBasePath()}$file.json")))
    }

    /**
     * The result is cast unchecked to T, so the caller's T must match the parsed model; because of
     * erasure a mismatch only fails where the data is later used. Endpoints with no canned body
     * return null.
     */
    private fun <T> getEndpointJson(endpoint: TaltazaEndpoint): T? {
        return when (endpoint) {
            is TaltazaEndpoint.PostLogin -> {
                moshi.adapter(Authentication::class.java).fromJson(
                        getBufferedSource(R.raw.post_authenticate, "PostAuthenticate")) as T
            }
            is TaltazaEndpoint.DeleteLogout -> {
                null
            }
            is TaltazaEndpoint.GetProfile -> {
                // The Guava TypeToken subclass captures the full Type for the Moshi adapter; for
                // list replies below it keeps the element type as well.
                moshi.adapter<User>(object : TypeToken<User>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_profile, "GetProfile")) as T
            }
            is TaltazaEndpoint.PostProfile -> {
                // The profile update replies by echoing back the data that was sent.
                endpoint.userdata as T
            }
            is TaltazaEndpoint.PostProfileImage -> {
                null
            }
            is TaltazaEndpoint.GetCheckList -> {
                moshi.adapter<ChecklistResponse>(object : TypeToken<ChecklistResponse>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_checklist, "GetChecklists")) as T
            }
            is TaltazaEndpoint.PostSetCheckListItem -> {
                // Actions with no body report success as a plain true.
                true as T
            }
            is TaltazaEndpoint.GetInformationCategories -> {
                moshi.adapter<List<InformationCategory>>(object : TypeToken<List<InformationCategory>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_information_categories, "GetInformationCategories")) as T
            }
            is TaltazaEndpoint.GetInformationCategory -> {
                moshi.adapter<Info>(object : TypeToken<Info>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_information_category_index, "GetInformationCategory_index")) as T
            }
            is TaltazaEndpoint.GetStories -> {
                moshi.adapter<List<Story>>(object : TypeToken<List<Story>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_stories, "GetStories")) as T
            }
            is TaltazaEndpoint.GetChapters -> {
                moshi.adapter<List<Chapter>>(object : TypeToken<List<Chapter>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_chapters, "GetChapters")) as T
            }
            is TaltazaEndpoint.GetPages -> {
                moshi.adapter<List<Page>>(object : TypeToken<List<Page>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_pages, "GetPages")) as T
            }
            is TaltazaEndpoint.PostPage -> {
                null
            }
            is TaltazaEndpoint.PostResetPassword -> {
                true as T
            }
            is TaltazaEndpoint.GetFavoritePages -> {
                moshi.adapter<List<FavoriteResponse>>(object : TypeToken<List<FavoriteResponse>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_favorites, "GetFavoritePages")) as T
            }
            is TaltazaEndpoint.GetCourses -> {
                moshi.adapter<List<Course>>(object : TypeToken<List<Course>>() {}.type).fromJson(
                        getBufferedSource(R.raw.get_courses, "GetCourses")) as T
            }
            is TaltazaEndpoint.GetCourse -> {
                null
            }
            else -> {
                null
            }
        }
    }

    /**
     * Every status except NORMAL leaves data null, and only a failed login carries an error, so
     * callers must handle a response with neither data nor error.
     */
    private fun <T> execute(router: BaseRouter): Response<T> {
        return when (status) {
            Status.NORMAL -> {
                Response(getEndpointJson(router.endpoint), null)
            }
            Status.USER_ERROR -> {
                // Only the login request gets the invalid credentials error; other calls come back
                // empty.
                if (router.endpoint is TaltazaEndpoint.PostLogin) {
                    Response(
                            data = null, error = RequestException("The username/password couple is invalid.", null)
                    )
                } else {
                    Response(null, null)
                }
            }
            Status.AUTH_ERROR -> {
                // A single login attempt succeeds and flips the mock to NORMAL, so every later
                // request gets the normal canned data.
                if (router.endpoint is TaltazaEndpoint.PostLogin) {
                    // Once authenticated, set back to normal
                    status = Status.NORMAL
                    Response(getEndpointJson(router.endpoint), null)
                } else {
                    Response(null, null)
                }
            }
            Status.SERVER_ERROR -> {
                Response(null, null)
            }
            Status.NO_CONNECTION -> {
                Response(null, null)
            }
        }
    }

    /**
     * Chooses which kind of reply execute builds; NO_CONNECTION and SERVER_ERROR currently produce
     * the same empty response.
     */
    enum class Status {
        NORMAL,
        NO_CONNECTION,
        SERVER_ERROR,
        USER_ERROR,
        AUTH_ERROR
    }

}
