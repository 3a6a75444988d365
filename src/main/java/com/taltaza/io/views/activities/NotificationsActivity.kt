/*
 * Shows the course's notifications in a swipe-to-refresh list. The list, its title and the spinner
 * come from NotificationsViewModel LiveData observed in subscribe. onResume starts each fetch, and
 * the observer then swaps the adapter items and switches between the list and the empty text. When
 * the activity is started with a notification id and the comes_from_notification flag, the first
 * non-empty load marks that item seen and opens it, once. A tap sends new-hire items to
 * NewHiresListActivity and all other items to NotificationItemActivity.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.CourseNotificationViewHolder
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.viewmodel.NotificationsViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : BaseActivity(), GenericAdapter.ClickListener<CourseNotification> {
    // Built lazily through ViewModelFactory, so the first access creates or reuses the instance
    // scoped to this activity.
    private val viewModel: NotificationsViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(NotificationsViewModel::class.java)
    }
    private var notificationsAdapter = GenericAdapter(::CourseNotificationViewHolder, this, R.layout.viewholder_notification_item)
    // Stays null until the course or the view model supplies a title; once it is set, later
    // view-model titles are ignored, and it is passed on to NotificationItemActivity.
    private var notificationsSectionTitle: String? = null
    // Id of the notification to open automatically; it is 0 when the extra is absent, because
    // Bundle.getLong defaults to 0.
    private var notificationId: Long = 0L
    private var comesFromNotification: Boolean = false

    private fun fetchNotifications() {
        viewModel.getNotifications()
    }

    // Only called on a fresh start, so after recreation the flag stays false and the automatic
    // open is not repeated.
    private fun getStateVars(args: Bundle?) {
        notificationId = args?.getLong(ARG_NOTIFICATIONID) ?: 0L
        comesFromNotification = args?.getBoolean("comes_from_notification") ?: false
    }

    private fun initNotificationsList() {
        notificationsListRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        notificationsListRecyclerView.adapter = notificationsAdapter
        notificationsListRecyclerView.setHasFixedSize(true)
        notificationsListRecyclerView.isNestedScrollingEnabled = false
    }

    private fun markTheNotificationAsSeen(notification: CourseNotification) {
        // Skips the view-model call for items that are already read.
        if (!notification.read) {
            viewModel.markNotificationAsSeen(notification.id)
        }
    }

    private fun openNotificationItem(notification: CourseNotification) {
        val intent = Intent(this, NotificationItemActivity::class.java).apply {
            putExtra("notification", notification)
            putExtra("section_title", notificationsSectionTitle)
        }
        startActivity(intent)
        getGraph(this).analyticsService.logAnalyticsEvent(this, "opened_notification_item")
    }

    private fun subscribe() {
        // Each emission replaces the whole item list and redraws every row, with no diffing.
        observeNonNull(viewModel.notifications, this) { notifications ->
            notificationsAdapter.setItems(notifications)
            notificationsAdapter.notifyDataSetChanged()
            if (notifications.isEmpty()) {
                notificationsListRecyclerView?.visibility = View.GONE
                emptyNotificationsListText?.visibility = View.VISIBLE
            } else {
                notificationsListRecyclerView?.visibility = View.VISIBLE
                emptyNotificationsListText?.visibility = View.GONE
                // Opens the notification the activity was started for, only once
                if (comesFromNotification) {
                    // Cleared before the lookup, so an id that is not found still ends the
                    // automatic open and later refreshes never retry it; the return only leaves
                    // this lambda.
                    comesFromNotification = false
                    val notification = notifications.find { it.id == notificationId } ?: return@observeNonNull
                    markTheNotificationAsSeen(notification)
                    openNotificationItem(notification)
                }
            }
        }
        observeNonNull(viewModel.notificationsTitle, this) { sectionTitle ->
            if (notificationsSectionTitle == null) {
                notificationsSectionTitle = sectionTitle
                title = sectionTitle
            }
        }
        // Mirrors the loading state onto the refresh spinner, including loads started by onResume.
        observeNonNull(viewModel.loading, this) { loading ->
            notificationsSwipeLayout.isRefreshing = loading
        }
    }

    override fun onApiError(error: Exception) {}

    override fun onClicked(item: CourseNotification) {
        // Marks the item read before routing, so both branches count as seen.
        markTheNotificationAsSeen(item)
        // Starts the new hires flow whenever the type is new hire
        if (item.notificationType == CourseNotification.NotificationTypeEnum.NewHire) {
            startActivity(Intent(this, NewHiresListActivity::class.java))
        } else {
            openNotificationItem(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the synthetic view references below can resolve.
        setContentView(R.layout.activity_notifications)
        title = getString(R.string.notifications)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        val course = userPrefs.course
        // BackgroundColor
        val color: Int = if (course?.theme != null) {
            course.theme.getPrimaryColor(this, R.color.primary)
        } else {
            ContextCompat.getColor(this, R.color.primary)
        }
        rootView?.setBackgroundColor(color) // set the new color
        rootView?.background.let {
            // Drawable alpha runs from 0 to 255, so 25 leaves the background about 10% opaque
            // (25/255).
            it?.alpha = 25 // set our transparency
        }

        // Title
        course?.let {
            // A course-specific title overrides the default string and blocks later view-model
            // titles.
            it.notificationsTitle?.let { courseTitle ->
                notificationsSectionTitle = courseTitle
                title = courseTitle
            }
        }
        // listeners
        notificationsSwipeLayout?.setOnRefreshListener { fetchNotifications() }
        // Launch extras are read only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            intent?.extras?.let {
                getStateVars(it)
            }
        }
        initNotificationsList()
        subscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches each time the screen comes back to the front, including when an opened item or
        // NewHiresListActivity returns.
        fetchNotifications()
    }

    companion object {
        const val ARG_NOTIFICATIONID = "ARG_NOTIFICATIONID"
    }
}
