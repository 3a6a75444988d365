/*
 * Builds the app's shared services and data objects as one object graph, each created on first
 * access through Kotlin's lazy delegate and then reused. Kotlin's default lazy is synchronized, so
 * each property yields one instance per factory, even across threads. Dependencies are wired by
 * reading other lazy properties, so any property can be asked for first. Reading it pulls in
 * whatever it needs, such as api building webApi, which builds userPrefs.
 */
package com.taltaza.io.di

import android.content.Context
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.FontCache
import com.taltaza.io.data.LocalFileStore
import com.taltaza.io.data.UserPrefs
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.networking.ApiManager
import com.taltaza.io.data.networking.RetrofitWebApi
import com.taltaza.io.data.networking.WebApiInterface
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
import com.taltaza.io.services.google.FCMConnectionService

/**
 * The context is captured by the userPrefs, webApi and fileStore initializers, so it stays
 * referenced for as long as this factory lives.
 */
class DIFactory(
    context: Context
) : DIFactoryInterface {

    override val userPrefs: UserPrefsInterface by lazy {
        UserPrefs(context)
    }

    /**
     * This reads webApi, which is declared below it. That works because nothing is built until
     * first access. A cycle between these initializers would recurse instead of resolving.
     */
    override val api: ApiInterface by lazy {
        ApiManager(webApi)
    }

    override val webApi: WebApiInterface by lazy {
        RetrofitWebApi(userPrefs, context)
    }

    override val fileStore: LocalFileStore by lazy {
        LocalFileStore(context, webApi)
    }

    override val fontCache: FontCache by lazy {
        FontCache(fileStore)
    }

    /**
     * On first access this also builds userService and fcmService if they aren't built yet. It
     * gets the same instances that callers of those properties see.
     */
    override val authenticationService: AuthenticationService by lazy {
        AuthenticationService(userPrefs, api, userService, fcmService)
    }

    override val courseService: CourseService by lazy {
        CourseService(userPrefs, api)
    }

    override val userService: UserService by lazy {
        UserService(userPrefs, api)
    }

    override val storyService: StoryService by lazy {
        StoryService(api, userPrefs)
    }

    override val checkListService: CheckListService by lazy {
        CheckListService(api)
    }

    override val infoService: InfoService by lazy {
        InfoService(api)
    }

    /**
     * This and analyticsService take no dependencies from the factory.
     */
    override val fcmService: FCMConnectionInterface by lazy {
        FCMConnectionService()
    }

    override val analyticsService: AnalyticsService by lazy {
        AnalyticsService()
    }

    override val accountService: AccountService by lazy {
        AccountService(api)
    }

    override val managerService: ManagerService by lazy {
        ManagerService(api)
    }

    override val messagingService: MessagingService by lazy {
        MessagingService(api, userPrefs)
    }

    override val leaderBoardService: LeaderBoardService by lazy {
        LeaderBoardService(api, userPrefs)
    }
}
