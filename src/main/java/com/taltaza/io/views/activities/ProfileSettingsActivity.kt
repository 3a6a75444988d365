/*
 * Shows the account settings screen: the profile header, setting buttons that open other screens,
 * a notification badge, a build label, and an end-side drawer listing organizations and courses in
 * a two-column grid. The data comes from SettingsViewModel LiveData, which is observed once in
 * onCreate, and from callbacks on the graph's course and user services. Those callbacks run again
 * on every onResume through init and updateData. Picking a course in the drawer stores it in
 * selectedCourse, and onBackPressed hands it back to the caller as the activity result. Intent
 * extras can open the drawer with automatic course selection, or make the list scroll to the first
 * course the user has not started.
 */
package com.taltaza.io.views.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.getCourseTheme
import com.taltaza.io.getGraph
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.DummyManagerCourse
import com.taltaza.io.adapter.viewHolder.OrganizationAndCourseViewHolder
import com.taltaza.io.extensions.changeStatusBarColor
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.snack
import com.taltaza.io.extensions.visible
import com.taltaza.io.models.Course
import com.taltaza.io.models.Organization
import com.taltaza.io.models.OrganizationCourseItem
import com.taltaza.io.models.getContrastTextColor
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.util.logOff
import com.taltaza.io.util.parseContrastTextColor
import com.taltaza.io.viewmodel.SettingsViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_profile_settings.*

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import com.pawegio.kandroid.runDelayedOnUiThread
import org.jetbrains.anko.toast

class ProfileSettingsActivity : BaseActivity(), GenericAdapter.ClickListener<OrganizationCourseItem> {

    /**
     * Set in onCreate before initOrganizationsAndCoursesDrawer observes its LiveData, so those two
     * calls must stay in that order.
     */
    private lateinit var viewModel: SettingsViewModel
    /**
     * Set by the deep-link extra and used up by the next list emission, so the scroll happens only
     * once, after the items have arrived.
     */
    private var scrollToNewestCourse: Boolean = false
    /**
     * Last course picked in the drawer, or a fake course for a manager with no courses.
     * onBackPressed sends it back as EXTRA_SELECTED_COURSE; when it is null, no result is set.
     */
    private var selectedCourse: Course? = null
    /**
     * Set once initTheme has applied the course's own notifications title, so the title from the
     * notification service no longer overwrites it.
     */
    private var notificationsTitleAlreadySet = false
    /**
     * Receives this activity as its click listener, so taps on grid cells arrive in onClicked.
     */
    private var adapter: GenericAdapter<OrganizationCourseItem> =
        GenericAdapter(::OrganizationAndCourseViewHolder,
            this,
            R.layout.viewholder_organization_course_item)
    /**
     * True only while the drawer is open because of EXTRA_OPEN_DRAWER and no item has been picked.
     * When the drawer closes with it still true, the view model picks the first available course.
     */
    private var shouldAutoSelectCourse: Boolean = false

    // For enabling staging / debug options in settings.
    var timesTouchedBuildLabel = 0
    /**
     * Number of taps on the build label that makes the hidden admin options appear; see
     * setBuildLabelClickLogic for the countdown.
     */
    val timesClickToEnableDebugOptions = 8

    companion object {
        /**
         * Each destination that startActivity(ActivityType) sends to a screen; every constant has
         * a branch there.
         */
        enum class ActivityType {
            Profile,
            Language,
            Favorites,
            Notifications,
            LeaderBoard,
            PrivacyPolicy,
            ManagePreference,
        }

        /**
         * Request code for the language picker, matched again in onActivityResult.
         */
        const val ARG_REQUEST_LANGUAGE_CODE = 97

        /**
         * Boolean extra; when true, the list scrolls to the first unstarted course once it loads.
         */
        const val EXTRA_COMES_FROM_DEEP_LINK = "comes_from_deep_link"
        /**
         * Boolean extra; when true, the drawer opens at start and closing it without a pick
         * selects a course automatically.
         */
        const val EXTRA_OPEN_DRAWER = "open_drawer"
        const val EXTRA_SELECTED_COURSE = "selected_course"
    }

    /**
     * Asks the course service for notifications. It only wires the button, sets the badge and
     * shows the button when data is not null, so a failed or empty response leaves the button as
     * the layout has it.
     */
    private fun getNotifications() {
        getGraph(this).courseService.getNotifications {
            if (it.data != null) {
                buttonNotifications?.setOnClickListener {
                    startActivity(ActivityType.Notifications)
                }

                if (!notificationsTitleAlreadySet) {
                    if (!it.data.title.isNullOrEmpty()) {
                        profileSettingsNotifications.text = it.data.title
                    }
                }

                if (it.data.containsUnseenNotifications()) {
                    val numberOfUnseen = it
                        .data
                        .numberOfUnseenNotifications()

                    // The badge holds at most two characters. For example, 12 unseen shows "9+"
                    // and 5 shows "5".
                    val textToSet = if (numberOfUnseen > 9) {
                        "9+"
                    } else {
                        numberOfUnseen.toString()
                    }

                    numberOfNotifications?.text = textToSet
                    notificationBubble?.visibility = View.VISIBLE
                } else {
                    notificationBubble?.visibility = View.GONE
                }

                buttonNotifications?.visibility = View.VISIBLE
            }
        }
    }

    private fun getOrganizationsAndCourses() {
        viewModel.getOrganizationsAndCourses()
    }

    private fun getUpdatedUser() {
        // -1 is sent when no course is stored in the preferences.
        val courseId = userPrefs.course?.id ?: -1L
        // On success it stores the user on the activity, selects it in the user service, and then
        // redraws the header with setContent; when data is null, nothing changes.
        getGraph(this).userService.fetchUserdata(courseId) {
            it.data?.let { user ->
                this.user = user
                this.user?.let { updatedUser ->
                    getGraph(this).userService.select(
                        updatedUser
                    )
                }

                setContent()
            }
        }
    }

    /**
     * Runs on every onResume, so click listeners and visibility are set again each time the screen
     * returns. A course stored in the preferences decides whether the language, favorites,
     * preference and leaderboard buttons work or are hidden.
     */
    private fun init() {
        setContent()

        getCourseTheme(this)?.let { theme ->
            profileSettingsProfileName?.setTextColor(
                theme.getContrastTextColor(
                    context = this,
                    defaultColor = R.color.contrastOnWhite
                )
            )
        }

        val logoffButton = findViewById<CardView>(R.id.buttonLogout)
        logoffButton?.setOnClickListener { onLogoffButtonClicked() }

        val profileButton = findViewById<CardView>(R.id.buttonProfile)
        profileButton?.setOnClickListener { startActivity(ActivityType.Profile) }

        val privacyPolicyButton = findViewById<CardView>(R.id.buttonPrivacyPolicy)
        privacyPolicyButton?.setOnClickListener { startActivity(ActivityType.PrivacyPolicy) }

        // Only the debug flavor shows the reset button straight away; in other flavors it appears
        // after the build label has been tapped enough times.
        if (BuildConfig.FLAVOR == "debug") {
            findViewById<CardView>(R.id.buttonResetTutorials)?.visibility = View.VISIBLE
        }

        // Clears the showcase state and marks the four tutorial types as not seen, so each
        // tutorial shows again.
        findViewById<CardView>(R.id.buttonResetTutorials)?.onClick {
            MaterialShowcaseView.resetAll(this)

            userPrefs.setUserHasSeenTutorial(false,
                TutorialType.Introduction)

            userPrefs.setUserHasSeenTutorial(false,
                TutorialType.Manager)

            userPrefs.setUserHasSeenTutorial(false,
                TutorialType.NewFeatures)

            userPrefs.setUserHasSeenTutorial(false,
                TutorialType.Messages)

            Toast.makeText(
                this,
                "All tutorial screens will be shown again",
                Toast.LENGTH_LONG)
                .show()
        }

        // show more settings when we already have a course
        userPrefs.course?.let { course ->
            val languageButton = findViewById<CardView>(R.id.buttonLanguage)
            languageButton?.setOnClickListener { startActivity(ActivityType.Language) }

            val favoritesButton = findViewById<CardView>(R.id.buttonFavorites)
            favoritesButton?.setOnClickListener { startActivity(ActivityType.Favorites) }

            findViewById<CardView>(R.id.buttonManagePreference)?.setOnClickListener {
                startActivity(ActivityType.ManagePreference)
            }

            val leaderBoardButton = findViewById<CardView>(R.id.buttonLeaderBoard)
            leaderBoardButton?.setOnClickListener { startActivity(ActivityType.LeaderBoard) }
            // Compared with true, so a null flag hides the leaderboard the same way as false.
            if (course.showLeaderBoard == true) {
                leaderBoardButton?.visibility = View.VISIBLE
            } else {
                leaderBoardButton?.visibility = View.GONE
            }
        } ?: run {
            // or hide them
            val languageButton = findViewById<CardView>(R.id.buttonLanguage)
            languageButton?.visibility = View.GONE

            val favoritesButton = findViewById<CardView>(R.id.buttonFavorites)
            favoritesButton?.visibility = View.GONE

            val leaderBoardButton = findViewById<CardView>(R.id.buttonLeaderBoard)
            leaderBoardButton?.visibility = View.GONE
        }

        val versionString = "build version: 1.78 | API ${Build.VERSION.SDK_INT} "
        // The build label is prefixed with DEBUG or STAGING by flavor. The tap counter for admin
        // options is only wired in the non-debug branch.
        if (BuildConfig.FLAVOR == "debug") {
            settingsBuildVersion?.text = "DEBUG $versionString"
        } else {
            if (BuildConfig.FLAVOR == "staging") {
                settingsBuildVersion?.text = "STAGING $versionString"
            } else {
                settingsBuildVersion?.text = versionString
            }
            setBuildLabelClickLogic()
        }
    }

    /**
     * Chooses the drawer icon by contrast. The course theme's primary contrast color is used, or
     * the contrast of the default primary color when there is no course or theme. Pure white gets
     * the white icon, and any other color gets the dark one.
     */
    private fun initDrawerIcon() {
        val parsedTextColor = getGraph(this)
            .userPrefs
            .course?.theme
            ?.getPrimaryContrastColor(this, R.color.primary)
            ?: parseContrastTextColor(R.color.primary, this)

        val iconToSet = if (parsedTextColor == Color.WHITE) {
            R.drawable.ic_change_org_white
        } else {
            R.drawable.ic_change_org_dark
        }

        changeOrganizationButton.setImageResource(iconToSet)
    }

    /**
     * Sets up the drawer, which users cannot swipe open, together with its grid, the view model
     * observers and the intent flags. These observers are registered only once, from onCreate.
     */
    private fun initOrganizationsAndCoursesDrawer() {
        // set drawer state
        profileSettingsDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        changeOrganizationButton?.setOnClickListener {
            profileSettingsDrawerLayout?.openDrawer(Gravity.END)
        }

        closeDrawerButton?.setOnClickListener {
            profileSettingsDrawerLayout?.closeDrawer(Gravity.END)
        }

        profileSettingsDrawerLayout?.addDrawerListener(
                object : DrawerLayout
                        .DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                getGraph(this@ProfileSettingsActivity)
                    .analyticsService
                    .logScreen(this@ProfileSettingsActivity, "course_list")
            }

            override fun onDrawerClosed(drawerView: View) {
                // Reached only when the drawer was opened by EXTRA_OPEN_DRAWER and closed without
                // a tap. The flag is cleared so later closes do nothing.
                if (shouldAutoSelectCourse) {
                    viewModel.autoSelectFirstAvailableCourse()
                    shouldAutoSelectCourse = false
                }
            }
        })

        val layoutManager = GridLayoutManager(this, 2)
        layoutManager.setSpanSizeLookup(
                object : GridLayoutManager.SpanSizeLookup() {
            // Organizations fill the whole row as headers, and courses take one of two columns.
            // For example, the items [Org, Course, Course, Org, Course] form the rows Org | Course
            // Course | Org | Course.
            override fun getSpanSize(position: Int): Int {
                if (adapter.items[position] is Organization)
                    return 2
                return 1
            }
        })

        courseGrid.layoutManager = layoutManager
        courseGrid.adapter = adapter
        courseGrid.setHasFixedSize(true)
        courseGrid?.setNestedScrollingEnabled(false)

        val itemAnimator = courseGrid.itemAnimator
        // Turning off change animations stops cells from flashing when the list is rebuilt with
        // notifyDataSetChanged.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.setSupportsChangeAnimations(false)
        }

        // Each emission hides the loader, ends a pull-to-refresh, replaces every item at once, and
        // runs a pending scroll request once.
        viewModel.organizationsAndCourses.observeNonNull(this) { list ->
            coursesListLoader.visibility = View.GONE

            if (organizationsAndCoursesListSwipeRefreshLayout.isRefreshing) {
                organizationsAndCoursesListSwipeRefreshLayout.isRefreshing = false
            }

            adapter.items = list
            adapter.notifyDataSetChanged()

            if (scrollToNewestCourse) {
                scrollToNewestCourse = false
                scrollToNewestCourse()
            }
        }

        viewModel.refreshCourse.observeNonNull(this) {
            // A false value means nothing changed. A true value reloads user, notifications and
            // courses, reapplies the theme and tells the user.
            if (!it) return@observeNonNull //false means no need to refresh

            updateData()
            initTheme()
            profileSettingsRoot.snack(getString(R.string.courses_change_snackbar), Snackbar.LENGTH_LONG)
        }

        // An automatic pick goes through the same path as a tap, so it also sets selectedCourse
        // and closes the drawer.
        viewModel.autoSelectedCourse.observeNonNull(this) { course ->
            onClicked(course)
        }

        organizationsAndCoursesListSwipeRefreshLayout?.setOnRefreshListener {
            viewModel.getOrganizationsAndCourses()
        }

        if (intent.getBooleanExtra(EXTRA_OPEN_DRAWER, false)) {
            shouldAutoSelectCourse = true
            profileSettingsDrawerLayout?.openDrawer(Gravity.END)
        }

        if (intent.getBooleanExtra(EXTRA_COMES_FROM_DEEP_LINK, false)) {
            scrollToNewestCourse = true
        }
    }

    /**
     * Tints the root view with the course theme's primary color, or the app default when there is
     * no theme. An alpha of 25 out of 255 leaves about 10% opacity. A course that has its own
     * notifications title takes priority over the title from the server.
     */
    private fun initTheme() {
        val course = userPrefs.course
        val customTheme = course?.theme
        val primaryColor = if (customTheme != null) {
            customTheme.getPrimaryColor(this, R.color.primary)
        } else {
            ContextCompat.getColor(this, R.color.primary)
        }
        rootView?.setBackgroundColor(primaryColor)

        val background = rootView?.background
        background?.alpha = 25

        course?.let {
            // Update title for 'Notifications' in option
            it.notificationsTitle?.let { title ->
                notificationsTitleAlreadySet = true
                profileSettingsNotifications.text = title
            }
        }

        initDrawerIcon()
    }

    private fun onLogoffButtonClicked() {
        val loader = findViewById<LottieView>(R.id.lottieLoaderProfileSettings)
        loader?.visibility = View.VISIBLE
        // The loader stays visible; the callback given to logOff does nothing.
        logOff(this) {
        }
    }

    /**
     * Finds the first Course whose userProgress is 0. The scroll waits for a layout pass in which
     * the grid has children, and then removes its listener so it fires only once. It moves the
     * outer scroll view, not the grid, to that child's y offset, after stopping any fling in
     * progress.
     */
    private fun scrollToNewestCourse() {
        val firstCourseWithNewState = this@ProfileSettingsActivity.adapter.items.indexOfFirst {
            it is Course && it.userProgress == 0
        }

        if (firstCourseWithNewState != -1) {
            courseGrid.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (courseGrid.childCount == 0) return
                    courseGrid.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // Treats the adapter index as the child index, so the offset only matches
                    // while every cell up to that index has been laid out.
                    val y = courseGrid.getChildAt(firstCourseWithNewState).y
                    val scrollView = coursesScrollView
                    scrollView.post {
                        coursesScrollView.fling(0)
                        coursesScrollView.smoothScrollTo(0, y.toInt())
                    }
                }
            })
        }
    }

    /**
     * Taps 1 to 3 do nothing. Taps 4 to 8 show a countdown, for example "Press 4 times" on tap 4
     * and "Press 0 times" on tap 8. Tap 8 also reveals the admin options, and taps after that do
     * nothing.
     */
    private fun setBuildLabelClickLogic() {
        settingsBuildVersion?.onClick {
            timesTouchedBuildLabel++
            if (timesTouchedBuildLabel > 3 && timesTouchedBuildLabel <= timesClickToEnableDebugOptions) {
                toast("Press ${(timesClickToEnableDebugOptions - timesTouchedBuildLabel)} times, to enable admin options")
                if (timesTouchedBuildLabel == timesClickToEnableDebugOptions) showDebugOptions()
            }
        }
    }

    /**
     * Reads the user from the preferences, not the user field, so getUpdatedUser must select the
     * user before calling it. A null user leaves the header as it is.
     */
    @SuppressLint("SetTextI18n")
    private fun setContent() {
        userPrefs.user?.let { theUser ->
            val imageUrl = theUser.imageUrl
            profileSettingsProfileImage?.let {
                // The image is loaded with the application context, cropped to a 36dp circle, and
                // shows the gray account icon while loading or on error.
                Glide.with(applicationContext)
                    .load(imageUrl)
                    .apply(RequestOptions
                        .circleCropTransform()
                        .override(36.getDpiTopx(),
                            36.getDpiTopx())
                        .placeholder(R.drawable.ic_account_gray)
                        .error(R.drawable.ic_account_gray))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
            }

            profileSettingsProfileName?.text = "${theUser.firstName} ${theUser.lastName}"
            profileSettingsProfileJobTitle?.text = theUser.jobTitle
        }
    }

    private fun showDebugOptions() {
        findViewById<CardView>(R.id.buttonResetTutorials).visible(animate = true, alpha = 1f)
        Toast.makeText(
            this, "Admin options available", Toast.LENGTH_LONG)
            .show()
        findViewById<TextView>(R.id.resetTutorialDebug)?.visibility = View.GONE
    }

    /**
     * Sends each ActivityType to its screen. Only Language expects a result, and Profile passes
     * the current user with the isself flag.
     */
    private fun startActivity(activityName: ActivityType) {
        when (activityName) {
            ActivityType.Profile -> {
                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra(InformationItemActivity.ARG_USER, user)
                intent.putExtra("isself", true)
                startActivity(intent)
            }
            ActivityType.Language -> startActivityForResult(
                Intent(this, LanguageSelectorActivity::class.java), ARG_REQUEST_LANGUAGE_CODE)
            ActivityType.Favorites -> startActivity(Intent(this, FavoritesActivity::class.java))
            ActivityType.ManagePreference -> startActivity(
                Intent(this, ManagePreferencesActivity::class.java))
            ActivityType.Notifications -> startActivity(Intent(this, NotificationsActivity::class.java))
            ActivityType.LeaderBoard -> startActivity(Intent(this, LeaderBoardActivity::class.java))
            ActivityType.PrivacyPolicy -> startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
    }

    /**
     * Starts three independent requests; each one updates its own part of the screen when its
     * callback or LiveData arrives.
     */
    private fun updateData() {
        getUpdatedUser()
        getNotifications()
        getOrganizationsAndCourses()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is only handled for the language request when it returned OK. The message is
        // shown 600 ms later with the name from the "result" extra; a missing extra shows as null.
        if (ARG_REQUEST_LANGUAGE_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            // Show the chosen language after a short delay
            runDelayedOnUiThread(600L) {
                val message: String = getString(R.string.language_is_set_to)
                val resultMessage = "$message ${data?.getStringExtra("result")}"
                coordinatorLayoutProfileSettings.snack(resultMessage, Snackbar.LENGTH_SHORT)
            }
        }
    }

    override fun onApiError(error: Exception) {

    }

    /**
     * Returns the chosen course to whichever activity receives the result, which is the parent
     * when this activity is embedded. With no course chosen, no result is set.
     */
    override fun onBackPressed() {
        selectedCourse?.let { newCourse ->
            val data = Intent()
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_SELECTED_COURSE, newCourse)
            data.putExtras(bundle)

            if (parent == null) {
                setResult(Activity.RESULT_OK, data)
            } else {
                parent.setResult(Activity.RESULT_OK, data)
            }
        }
        super.onBackPressed()
    }

    override fun onClicked(item: OrganizationCourseItem) {
        // Any tap, including an automatic pick, cancels the automatic selection when the drawer
        // closes.
        shouldAutoSelectCourse = false

        when (item) {
            is Course -> {
                viewModel.selectCourse(item)
                selectedCourse = item

                item.theme?.let {
                    setTheme(it)
                }

                profileSettingsDrawerLayout?.closeDrawer(Gravity.END)
            }
            is DummyManagerCourse -> {
                viewModel.selectOrganization(item.organization)
                profileSettingsDrawerLayout?.closeDrawer(Gravity.END)
                selectedCourse = Course.createFakeCourseForManagersWithoutCourses(item.organization)
                resetTheme()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)

        title = getString(R.string.your_account)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(SettingsViewModel::class.java)

        initOrganizationsAndCoursesDrawer()
        initTheme()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        init()
        updateData()
        getGraph(this).analyticsService.logScreen(this, "your_account")
    }

    override fun onStart() {
        // The status bar is set to white before super.onStart runs.
        this.changeStatusBarColor(ContextCompat.getColor(this, R.color.white))
        super.onStart()
    }
}
