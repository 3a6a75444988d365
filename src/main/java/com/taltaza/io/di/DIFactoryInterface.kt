/*
 * Declares the set of shared objects that DIFactory supplies, so code can depend on this contract
 * rather than on the concrete factory. Some members are typed as the supertypes DIFactory assigns
 * to them, while the others are concrete classes.
 */
package com.taltaza.io.di

import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.FontCache
import com.taltaza.io.data.LocalFileStore
import com.taltaza.io.data.UserPrefsInterface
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

interface DIFactoryInterface {

    /**
     * Typed by a supertype that DIFactory fills with a UserPrefs, so another implementation may
     * return a different UserPrefsInterface.
     */
    val userPrefs: UserPrefsInterface

   val api: ApiInterface

   val webApi: WebApiInterface

   /**
    * A concrete type, so any implementation must return a LocalFileStore or a subclass of it.
    */
   val fileStore: LocalFileStore

   val fontCache: FontCache

   val authenticationService: AuthenticationService

   val courseService: CourseService

   val userService: UserService

   val storyService: StoryService

   val checkListService: CheckListService

   val infoService: InfoService

   /**
    * Typed as FCMConnectionInterface, while DIFactory constructs an FCMConnectionService.
    */
   val fcmService: FCMConnectionInterface

   val analyticsService: AnalyticsService

   val accountService: AccountService

   val managerService: ManagerService

   val messagingService: MessagingService

   val leaderBoardService: LeaderBoardService

}
