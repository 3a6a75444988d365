/*
 * Shows one course notification on its own screen. onCreate restores the notification, a section
 * title and a flag for opening from a status-bar tap, taking them from saved state or launch
 * extras, then initLayout fills every view. The screen may tint views with the course theme, clear
 * the status-bar entry, report the notification as seen or confirmed through courseService, and,
 * for unlocked stories, fetch data through storyService before opening PagesActivity or
 * ChaptersActivity. getStateVars and onSaveInstanceState use the same three keys, so the screen is
 * rebuilt the same way after recreation.
 */
package com.taltaza.io.views.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation

import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.visibleOrGone
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.CourseNotification.NotificationTypeEnum
import com.taltaza.io.models.Story
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.util.animate
import com.taltaza.io.util.parseColor
import com.taltaza.io.views.widgets.LottieView
import com.taltaza.io.views.widgets.PrimaryButtonView
import com.taltaza.io.views.widgets.ThemingTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat

class NotificationItemActivity : BaseActivity() {

    /**
     * Keys shared by the launch extras and the saved-state bundle.
     */
    companion object {
        const val ARG_NOTIFICATION = "notification"
        const val ARG_SECTION_TITLE = "section_title"
        const val ARG_COMES_FROM_NOTIFICATION = "comes_from_notification"
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }

    /**
     * Stays null when the bundle lacks it; initLayout then leaves the body and date unset and
     * hides the start button.
     */
    private var notification: CourseNotification? = null
    private var sectionTitle: String? = null
    private val courseService by lazy {
        getGraph().courseService
    }
    /**
     * Nullable because getStateVars assigns null when the bundle itself is null;
     * onSaveInstanceState writes null as false.
     */
    private var comesFromNotification: Boolean? = false

    override fun onApiError(error: Exception) {

    }

    /**
     * A missing key gives null for the notification and title and false for the flag; a null
     * bundle gives null for all three.
     */
    private fun getStateVars(savedInstanceState: Bundle?) {
        notification = savedInstanceState?.getParcelable(ARG_NOTIFICATION)
        sectionTitle = savedInstanceState?.getString(ARG_SECTION_TITLE)
        comesFromNotification = savedInstanceState?.getBoolean(ARG_COMES_FROM_NOTIFICATION)
    }

    private fun initLayout() {
        val course = userPrefs.getCourse()
        val theme = course?.theme

        // Uses the course theme's primary colour when a theme exists, otherwise the app's primary
        // colour.
        val color = if (theme !== null) {
            theme.getPrimaryColor(this, R.color.primary)
        } else {
            ContextCompat.getColor(this, R.color.primary)
        }

        findViewById<CoordinatorLayout>(R.id.rootView)?.setBackgroundColor(color)
        // Alpha 25 out of 255 leaves the colour at about 10 percent opacity, a faint tint behind
        // the content.
        findViewById<CoordinatorLayout>(R.id.rootView)?.background?.alpha = 25

        title = sectionTitle ?: getString(R.string.notifications)

        // Notification updates
        findViewById<TextView>(R.id.notificationBody)?.also {
            it.text = notification?.message
        }
        notification?.createdAt?.also {
            // Formats with the device's default locale and time zone.
            val format = SimpleDateFormat("dd/MM/yyy HH:mm")
            findViewById<TextView>(R.id.notificationDate)?.also { view ->
                view.text = format.format(it)
            }
        }

        // Opened from a tapped system notification: clears the bar entry and reports the
        // notification as seen. This also runs again after every recreation, because the flag is
        // saved.
        if(comesFromNotification == true) {
            removeNotificationsFromBar()
            notification?.let { courseService.markNotificationAsSeen(it.id) }
        }

        // Unread notifications clear the bar entry too, but are not reported as seen here.
        if (notification?.read == false) {
            removeNotificationsFromBar()
        }

        // The image view may be absent from the layout; when present, it is shown only if there is
        // an image URL.
        if (findViewById<AppCompatImageView>(R.id.notificationImage) != null) {
            if (notification?.imageUrl != null) {
                findViewById<AppCompatImageView>(R.id.notificationImage)?.visibility = View.VISIBLE
                Glide.with(this)
                    .load(GlideUrlWithQueryParameter(notification?.imageUrl))
                    .apply(RequestOptions().placeholder(R.drawable.hello_placeholder))
                    .into(findViewById<AppCompatImageView>(R.id.notificationImage))
            } else findViewById<AppCompatImageView>(R.id.notificationImage)?.visibility = View.GONE
        }

        // Only welcome messages get a visible title, coloured from the theme's title font styling
        // when that colour is set.
        if (notification?.notificationType == NotificationTypeEnum.WelcomeMessage) {
            course?.theme?.titleFontStyling?.color?.let {
                val color1 = parseColor(it, this)
                findViewById<ThemingTextView>(R.id.notificationTitleView)?.setTextColor(color1)
            }

            findViewById<ThemingTextView>(R.id.notificationTitleView)?.also {
                it.visibility = View.VISIBLE
                it.text = notification?.title
            }

            // The acknowledgement button appears only while the notification is unconfirmed.
            if (notification?.confirmed == false) {

                course?.theme?.primary?.let {
                    // SRC_IN replaces the background's colours with the theme colour while keeping
                    // the drawable's shape.
                    val color1 = parseColor(it, this)
                    findViewById<Button>(R.id.buttonNotificationAknowledgement)?.background?.setColorFilter(color1, PorterDuff.Mode.SRC_IN)
                }

                findViewById<Button>(R.id.buttonNotificationAknowledgement)?.apply {
                    visibility = View.VISIBLE
                    onClick {
                        // With a null id the tap does nothing; otherwise it reports confirmation,
                        // shows the toast and closes the screen.
                        notification?.id?.also {
                            courseService.markNotificationAsConfirmed(it)
                            Toast.makeText(
                                this@NotificationItemActivity,
                                getString(R.string.notification_confirmation_message_is_sent),
                                Toast.LENGTH_LONG
                            ).show()
                            finish()
                        }
                    }
                }
            }
        }

        findViewById<ConstraintLayout>(R.id.notificationDateLayout)?.apply {
            // Starts the TRANSLATION_Y animation from animate after a 400 ms delay on the main
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({
                animate(context, this, 0f, 1f, 400f, DynamicAnimation.TRANSLATION_Y).start()
            }, 400L)
        }
        if (notification?.notificationType == NotificationTypeEnum.StoryUnlocked) {
            findViewById<PrimaryButtonView>(R.id.buttonNotificationStart).visibleOrGone(true)

            // With neither a chapter nor a story id there is nowhere to go, so the button is
            // hidden.
            if (notification?.chapterId == null && notification?.storyId == null) {
                findViewById<PrimaryButtonView>(R.id.buttonNotificationStart).visibleOrGone(false)
                return
            }

            findViewById<PrimaryButtonView>(R.id.buttonNotificationStart).setOnClickListener {
                // Both ids go to a specific chapter. For example, courseId 3, storyId 7 and
                // chapterId 12 call openChapter(3, 7, 12). A null courseId ends the tap without
                // any feedback.
                if (notification?.chapterId !== null && notification?.storyId !== null) {
                    this.openChapter(
                        notification?.courseId?.toLong() ?: return@setOnClickListener,
                        notification?.storyId?.toLong() ?: return@setOnClickListener,
                        notification?.chapterId?.toLong() ?: return@setOnClickListener
                    )
                    return@setOnClickListener
                }

                // A story id alone opens the story's chapter list; a chapter id without a story id
                // hides the button on tap.
                if (notification?.storyId !== null) {
                    this.openChapterList(
                        notification?.courseId?.toLong() ?: return@setOnClickListener,
                        notification?.storyId?.toLong() ?: return@setOnClickListener
                    )
                } else {
                    findViewById<PrimaryButtonView>(R.id.buttonNotificationStart).visibleOrGone(false)
                }
            }
        } else {
            findViewById<PrimaryButtonView>(R.id.buttonNotificationStart).visibleOrGone(false)
        }
    }

    /**
     * Chains two fetches: stories for the course, then chapters for the story. The loader is shown
     * during each fetch. The story is looked up but not required; the chapter is required.
     */
    private fun openChapter(courseId: Long, storyId: Long, chapterId: Long) {
        findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(true)
        val graph = getGraph()
        val storyService = graph?.storyService

        storyService?.fetchStories(courseId) {
            findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(false)
            // Null data ends the flow here, with the loader already hidden.
            val stories = it.data ?: return@fetchStories
            val story = stories.firstOrNull { it.id == storyId }

            findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(false)

            val graph = getGraph() ?: return@fetchStories
            val storyService = graph.storyService ?: return@fetchStories

            // The loader is shown again while chapters load and hidden once the response arrives.
            findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(true)
            storyService.fetchChapters(storyId) { response ->
                findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(false)
                val chapters = response.data ?: return@fetchChapters

                findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(false)

                // If no chapter matches chapterId, nothing opens.
                val chapter = chapters.firstOrNull { it.id == chapterId } ?: return@fetchChapters

                PagesActivity()
                val intent = Intent(this@NotificationItemActivity, PagesActivity::class.java)
                // The chapter, the story (which may be null when no id matched) and the visiting
                // flag are passed under these keys.
                intent.putExtra("active_chapter", chapter)
                intent.putExtra("active_story", story)
                intent.putExtra("is_visiting", false)

                startActivity(intent)
            }
        }
    }

    /**
     * Fetches the course's stories, finds the one with storyId and hands it to the overload below;
     * null data or no match stops after hiding the loader.
     */
    private fun openChapterList(courseId: Long, storyId: Long) {
        findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(true)

        val graph = getGraph()
        val storyService = graph?.storyService

        storyService?.fetchStories(courseId) {

            findViewById<LottieView>(R.id.notificationLoader).visibleOrGone(false)
            val stories = it.data ?: return@fetchStories
            val story = stories.firstOrNull { it.id == storyId } ?: return@fetchStories

            openChapterList(story)
        }
    }

    /**
     * Passes the story to ChaptersActivity under the "active_story" key.
     */
    private fun openChapterList(story: Story) {

        val activity = this
        ChaptersActivity()
        val intent = Intent(activity, ChaptersActivity::class.java)

        intent.putExtra("active_story", story)
        startActivity(intent)
    }

    private fun removeNotificationsFromBar() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only the status-bar notification posted with id 0 and no tag; others stay.
        notificationManager.cancel(0)
    }

    /**
     * The content view and toolbar must be set before initLayout, which looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_item)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Saved state takes priority over launch extras, so a recreated screen uses the values
        // written in onSaveInstanceState.
        getStateVars(savedInstanceState ?: intent.extras)
        initLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_NOTIFICATION, notification)
        outState.putString(ARG_SECTION_TITLE, sectionTitle)
        // A null flag is written as false.
        outState.putBoolean(ARG_COMES_FROM_NOTIFICATION, comesFromNotification ?: false)
    }

}
