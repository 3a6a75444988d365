/*
 * Builds the app's view models, handing each one the services it depends on from one process-wide
 * factory. getInstance creates the factory once, taking services from the context's graph and
 * keeping only the application context. Later calls return that same factory whatever context they
 * pass. create matches the requested class against a fixed list and constructs a fresh view model
 * with its dependencies. destroyInstance drops the cached factory, so the next getInstance builds
 * a new one from the graph.
 */
package com.taltaza.io.viewmodel

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.taltaza.io.PlayerApplication
import com.taltaza.io.getGraph
import com.taltaza.io.data.repository.HrFormRepositoryImpl
import com.taltaza.io.services.AccountService
import com.taltaza.io.services.CheckListService
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.InfoService
import com.taltaza.io.services.LeaderBoardService
import com.taltaza.io.services.ManagerService
import com.taltaza.io.services.MessagingService
import com.taltaza.io.services.StoryService
import com.taltaza.io.services.UserService

/**
 * The constructor is private, so getInstance is the only way to obtain a factory.
 */
class ViewModelFactory private constructor(
    private val storyService: StoryService,
    private val checkListService: CheckListService,
    private val courseService: CourseService,
    private val infoService: InfoService,
    private val userService: UserService,
    private val managerService: ManagerService,
    private val accountService: AccountService,
    private val messagingService: MessagingService,
    private val leaderBoardService: LeaderBoardService,
    private val context: Context

) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Branches are tested top to bottom and the first match wins. A branch matches when its listed
     * class is modelClass or a subtype of it, so asking for ViewModel itself yields a
     * JourneyViewModel. An unlisted class throws IllegalArgumentException.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        val viewModel: ViewModel = when {
            modelClass.isAssignableFrom(JourneyViewModel::class.java) -> JourneyViewModel(storyService)
            // Each CheckInViewModel gets its own new HrFormRepositoryImpl built from the stored
            // context and userService.
            modelClass.isAssignableFrom(CheckInViewModel::class.java) -> CheckInViewModel(
                storyService,
                courseService,
                userService,
                hrFormRepository = HrFormRepositoryImpl(context,userService)
            )
            modelClass.isAssignableFrom(InformationCategoryViewModel::class.java) -> InformationCategoryViewModel(infoService, userService)
            modelClass.isAssignableFrom(KnowledgeViewModel::class.java) -> KnowledgeViewModel(infoService)
            modelClass.isAssignableFrom(NotificationsViewModel::class.java) -> NotificationsViewModel(courseService)
            modelClass.isAssignableFrom(MainViewModel::class.java) -> MainViewModel(context, courseService, userService, managerService, checkListService, infoService)
            modelClass.isAssignableFrom(ManagerViewModel::class.java) -> ManagerViewModel(managerService, courseService, checkListService)
            modelClass.isAssignableFrom(CreateAccountViewModel::class.java) -> CreateAccountViewModel(context, accountService)
            modelClass.isAssignableFrom(HrFormViewModel::class.java) -> HrFormViewModel(context, userService)
            modelClass.isAssignableFrom(PagesViewModel::class.java) -> PagesViewModel(context, storyService)
            modelClass.isAssignableFrom(MessagingViewModel::class.java) -> MessagingViewModel(messagingService, userService)
            modelClass.isAssignableFrom(PrivateConversationViewModel::class.java) -> PrivateConversationViewModel(messagingService)
            modelClass.isAssignableFrom(EditGroupConversationViewModel::class.java) -> EditGroupConversationViewModel(messagingService)
            modelClass.isAssignableFrom(SharedMessagingViewModel::class.java) -> SharedMessagingViewModel()
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(courseService, userService, context)
            modelClass.isAssignableFrom(StartViewModel::class.java) -> StartViewModel(courseService)
            modelClass.isAssignableFrom(LeaderBoardViewModel::class.java) -> LeaderBoardViewModel(leaderBoardService)
            // PdfViewModel receives PlayerApplication.appContext rather than the context stored in
            // this factory.
            modelClass.isAssignableFrom(PdfViewModel::class.java) -> PdfViewModel(PlayerApplication.appContext)
            modelClass.isAssignableFrom(ManagerPreferencesViewModel::class.java) -> ManagerPreferencesViewModel(userService)
            else -> throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
        }
        // The unchecked cast holds, because each branch builds an instance of the class whose
        // assignability to T it has just tested.
        return viewModel as T
    }

    companion object {
        /**
         * The application context of the first context passed in stays in this static field for as
         * long as the factory lives,
         * hence the lint suppression.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: ViewModelFactory? = null

        fun getInstance(context: Context): ViewModelFactory {
            return INSTANCE ?: synchronized(ViewModelFactory::class.java) {
                // Services are read from getGraph on the passed context, but only its
                // applicationContext is kept, so a passed activity is not retained.
                INSTANCE ?: ViewModelFactory(
                    context.getGraph().storyService,
                    context.getGraph().checkListService,
                    context.getGraph().courseService,
                    context.getGraph().infoService,
                    context.getGraph().userService,
                    context.getGraph().managerService,
                    context.getGraph().accountService,
                    context.getGraph().messagingService,
                    context.getGraph().leaderBoardService,
                    context.applicationContext
                ).also { INSTANCE = it }
            }
        }

        /**
         * Clears the cache without taking the lock. View models already created keep the services
         * they were given.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
