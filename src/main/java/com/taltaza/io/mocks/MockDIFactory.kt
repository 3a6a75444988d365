/*
 * Supplies every dependency that DIFactoryInterface asks for. It wires real service classes to a
 * mocked web layer, mocked preferences and a mocked FCM connection. Each property is a lazy
 * delegate, so its object is built on first read and then reused, and all services share the one
 * api and userPrefs instance. Requests go from a service through ApiManager into MockWebApi, which
 * is fixed at the NORMAL status.
 */
package com.taltaza.io.mocks

import android.content.Context
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.FontCache
import com.taltaza.io.data.LocalFileStore
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.networking.ApiManager
import com.taltaza.io.data.networking.WebApiInterface
import com.taltaza.io.di.DIFactoryInterface
import com.taltaza.io.services.AccountService
import com.taltaza.io.services.AnalyticsService
import com.taltaza.io.services.AuthenticationService
import com.taltaza.io.services.CheckListService
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.InfoService
import com.taltaza.io.services.LeaderBoardService
import com.taltaza.io.services.ManagerService
import com.taltaza.io.services.MessagingService
import com.taltaza.io.services.StoryService
import com.taltaza.io.services.UserService
import com.taltaza.io.services.google.FCMConnectionInterface
import com.taltaza.io.services.google.MockFCMConnectionService

/**
 * The context may be null, and only webApi and fileStore use it. fileStore asserts it non-null, so
 * with a null context the first read of fileStore, or of fontCache, which builds fileStore, throws
 * NullPointerException. MockWebApi receives the context as given, null or not.
 */
class MockDIFactory(applicationContext: Context?) : DIFactoryInterface {

    override val userPrefs: UserPrefsInterface by lazy { MockUserPrefs() }
    /**
     * api refers to webApi, which is declared on the next line. Because both are lazy, webApi is
     * only resolved when api is first read, so the declaration order does not matter.
     */
    override val api: ApiInterface by lazy { ApiManager(webApi) }
    override val webApi: WebApiInterface by lazy { MockWebApi(applicationContext, MockWebApi.Status.NORMAL, userPrefs) }
    override val fileStore: LocalFileStore by lazy { LocalFileStore(applicationContext!!, this.webApi) }
    override val fontCache: FontCache by lazy { FontCache(fileStore) }
    /**
     * The first read of authenticationService also builds userService and fcmService if they do
     * not exist yet. It gets the same userService instance that any other caller of this factory
     * reads.
     */
    override val authenticationService: AuthenticationService by lazy {
        AuthenticationService(
            userPrefs,
            api,
            userService,
            fcmService
        )
    }
    override val courseService: CourseService by lazy {
        CourseService(
            userPrefs,
            api
        )
    }
    override val userService: UserService by lazy {
        UserService(
            userPrefs,
            api
        )
    }
    override val storyService: StoryService by lazy {
        StoryService(
            api,
            userPrefs
        )
    }
    override val checkListService: CheckListService by lazy {
        CheckListService(
            api
        )
    }
    override val infoService: InfoService by lazy {
        InfoService(
            api
        )
    }
    override val fcmService: FCMConnectionInterface by lazy { MockFCMConnectionService() }
    override val analyticsService: AnalyticsService by lazy { AnalyticsService() }
    override val accountService: AccountService by lazy {
        AccountService(
            api
        )
    }
    override val managerService: ManagerService by lazy {
        ManagerService(
            api
        )
    }
    override val messagingService: MessagingService by lazy {
        MessagingService(
            api,
            userPrefs
        )
    }
    override val leaderBoardService: LeaderBoardService by lazy {
        LeaderBoardService(
            api,
            userPrefs
        )
    }
}
