/*
 * Turns a tapped notification, delivered as a parcelable CourseNotification extra, into the screen
 * it points to. onHandleIntent branches on the notification type and builds an Intent for the
 * target activity. It then hands that Intent to a helper that first makes the notification's
 * course or organization the current one in userPrefs, fetching it through courseService when it
 * differs. The activity is started only from that helper's completion callback. Story
 * notifications first look up the story, and optionally its chapter, through storyService. At the
 * end of every onHandleIntent call the notification with id 0 is cancelled.
 */
package com.taltaza.io.services.notifications

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.TaskStackBuilder
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.getGraph
import com.taltaza.io.models.Authentication
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.services.CourseService
import com.taltaza.io.services.StoryService
import com.taltaza.io.util.AppHelper
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.activities.ConversationActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.taltaza.io.views.activities.NotificationItemActivity

class HandleNotificationsService : IntentService("HandleNotificationsService") {
    companion object {
        const val EXTRA_NOTIFICATION = "notification"
    }

    /**
     * Resolved from the app graph on first access rather than at construction, because getGraph
     * needs this service as a Context.
     */
    internal val courseService: CourseService by lazy { getGraph(this).courseService }
    internal val userPrefs: UserPrefsInterface by lazy { getGraph(this).userPrefs }
    internal val storyService: StoryService by lazy { getGraph(this).storyService }

    /**
     * Cancels only the notification posted with id 0; notifications with other ids stay visible.
     */
    private fun dismissNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(0)
    }

    /**
     * Calls completion at once when the stored course already has courseId. Otherwise getCourse
     * runs, and its callback flags the course as changed before calling completion. For example,
     * with a stored course id of 5 and a courseId of 7, the course is fetched, the flag is set,
     * then completion runs.
     */
    private fun selectCourse(courseId: Long, completion: () -> Unit) {
        val course = userPrefs.course
        if (course == null || course.id != courseId) {
            courseService.getCourse(courseId) {
                userPrefs.setCourseHasChanged()
                completion()
            }
        } else {
            completion()
        }
    }

    /**
     * When the app is not running, the activity is launched with its declared parent stack, so
     * Back leads into the app rather than out of it. Both paths rely on callers adding
     * FLAG_ACTIVITY_NEW_TASK, because a Service has no task of its own.
     */
    internal fun selectCourseAndStartActivity(courseId: Long, newIntent: Intent) {
        selectCourse(courseId) {
            if (!AppHelper.isAppRunning(this, this.packageName)) {
                // App is not running: launch through a task stack
                TaskStackBuilder.create(this).addNextIntentWithParentStack(newIntent).startActivities()
            } else {
                startActivity(newIntent)
            }
        }
    }


    /**
     * Calls completion at once when the stored course belongs to organizationId. Otherwise it
     * fetches that organization's courses and makes the first one current through selectCourse. If
     * there are none, it fetches the organization list and selects the organization only when the
     * user's role there is Manager. A null list, an unknown id or another role returns without
     * calling completion, so no activity opens.
     */
    private fun selectOrganization(organizationId: Long, completion: () -> Unit) {
        val course = userPrefs.course
        if (course == null || course.organizationId == null || course.organizationId!! != organizationId) {
            courseService.getCoursesFromOrganization(organizationId) {
                if (it.isEmpty()) {
                    courseService.getOrganizations {
                        val organizationResponse = it.data ?: return@getOrganizations
                        val organization = organizationResponse.firstOrNull { it.id == organizationId } ?: return@getOrganizations
                        if (organization.role == Authentication.Role.Manager) {
                            courseService.selectOrganization(organization.id) {
                                userPrefs.setCourseHasChanged()
                                completion()
                            }
                        }
                    }
                } else {
                    val course = it.firstOrNull() ?: return@getCoursesFromOrganization
                    // selectCourse sets this flag again if it fetches the course, so one switch
                    // can set it twice.
                    userPrefs.setCourseHasChanged()
                    selectCourse(course.id) {
                        completion()
                    }
                }
            }
        } else {
            completion()
        }
    }

    /**
     * Does nothing when organizationId is null. Unlike selectCourseAndStartActivity, it always
     * uses a plain startActivity, without a parent stack.
     */
    private fun selectOrganizationAndStartActivity(notification: CourseNotification, newIntent: Intent) {
        notification.organizationId?.let { organizationId ->
            selectOrganization(organizationId.toLong()) {
                startActivity(newIntent)
            }
        }
    }

    /**
     * A null intent or a missing extra skips every branch, but the notification is still
     * dismissed.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val courseNotification = intent.getParcelableExtra<CourseNotification>(EXTRA_NOTIFICATION)
            if (courseNotification != null) {
                when (courseNotification.notificationType) {
                    CourseNotification.NotificationTypeEnum.Inform -> {
                        val newIntent = Intent(this, NotificationItemActivity::class.java)
                        // Inform and WelcomeMessage pass the whole notification under
                        // "notification". NewHire puts only the id under that same key.
                        newIntent.putExtra("notification", courseNotification)
                        newIntent.putExtra("comes_from_notification", true)
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        selectOrganizationAndStartActivity(courseNotification, newIntent)

                    }
                    CourseNotification.NotificationTypeEnum.WelcomeMessage -> {
                        val newIntent = Intent(this, NotificationItemActivity::class.java)
                        newIntent.putExtra("notification", courseNotification)
                        newIntent.putExtra("comes_from_notification", true)
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // A welcome message that carries a courseId switches to that course;
                        // otherwise it falls back to the organization.
                        if (courseNotification.courseId != null) {
                            selectCourseAndStartActivity(courseNotification.courseId!!, newIntent)
                        } else {
                            selectOrganizationAndStartActivity(courseNotification, newIntent)
                        }
                    }
                    CourseNotification.NotificationTypeEnum.NewMessage -> {
                        val newIntent = Intent(this, ConversationActivity::class.java)
                        newIntent.putExtra("conversation_id", courseNotification.conversationId)
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        selectOrganizationAndStartActivity(courseNotification, newIntent)
                    }
                    CourseNotification.NotificationTypeEnum.NewHire -> {
                        val newIntent = Intent(this, NewHiresListActivity::class.java)
                        newIntent.putExtra("notification", courseNotification.id)
                        newIntent.putExtra("comes_from_notification", true)
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        selectOrganizationAndStartActivity(courseNotification, newIntent)
                    }
                    CourseNotification.NotificationTypeEnum.StoryUnlocked -> {
                        // Without a courseId nothing opens. The story is matched by storyId within
                        // the course's fetched stories, and a null list or no match ends silently.
                        courseNotification.courseId?.let { courseId ->
                            storyService.fetchStories(courseId) {
                                if (it.data == null) return@fetchStories
                                val story = it.data.firstOrNull { it.id == courseNotification.storyId } ?: return@fetchStories
                                ChaptersActivity()
                                val newIntent = Intent(this, ChaptersActivity::class.java)
                                newIntent.putExtra("active_story", story)
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // With a chapterId, the activity starts only after that chapter is
                                // found among the story's chapters and added as active_chapter. If
                                // it is not found, nothing opens, not even the story alone.
                                if (courseNotification.chapterId != null) {
                                    storyService.fetchChapters(story.id) {
                                        if (it.data == null) return@fetchChapters
                                        val chapter = it.data.firstOrNull { it.id == courseNotification.chapterId } ?: return@fetchChapters
                                        newIntent.putExtra("active_chapter", chapter)
                                        selectCourseAndStartActivity(courseId, newIntent)
                                        Log.d("HandleNotificationsServ", "chapter has been added")
                                    }
                                } else {
                                    selectCourseAndStartActivity(courseId, newIntent)
                                }
                            }
                        }
                    }
                    // Reached when the notification carries no type.
                    null -> {
                        Log.d("HandleNotificationsServ", "Unknown notification type. Notification was not processed")
                    }
                }
            }
        }
        // Runs after every branch, including the null-intent and missing-extra cases.
        dismissNotification()
    }
}
