/*
 * Hosts the main dashboard. onCreate shows a loading view, subscribe attaches LiveData observers,
 * and reloadCourse asks the view model for the course and user. When the user arrives, the
 * observer builds the tabbed pager if the stored course id is not -1. Otherwise, for a manager, it
 * builds either a two-tab manager-and-messages pager or a lone manager fragment. Tab styling is
 * redrawn by setDefaultTabs or setTabsForManagerWithMessages, chosen by the userIsManagerOnly flag
 * and fed the newMessages flag that updateTabs sets. A full-screen search popup delays typed
 * queries on a background coroutine before calling viewModel.search on the main thread, and
 * results reach the shared adapter through the searchCourse observers. A bottom sheet acts on the
 * conversation that showMessagesBottomSheet stores in selectedConversation.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.taltaza.io.BuildConfig
import com.taltaza.io.R
import com.taltaza.io.adapter.ManagerWithMessagesViewPagerAdapter
import com.taltaza.io.adapter.SearchItemAdapter
import com.taltaza.io.adapter.ViewPagerAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.logAnalyticsEvent
import com.taltaza.io.extensions.observe
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.extensions.setMenuIconsColors
import com.taltaza.io.graph
import com.taltaza.io.models.Course
import com.taltaza.io.models.CourseNotification
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryColorUnlessItsWhite
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.getContrastColor
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.SearchItems
import com.taltaza.io.models.Story
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.util.AppLanguageHelper
import com.taltaza.io.util.setMainpageLoaded
import com.taltaza.io.util.setDefaultTabs
import com.taltaza.io.util.setTabsForManagerWithMessages
import com.taltaza.io.viewmodel.MainViewModel
import com.taltaza.io.viewmodel.SharedMessagingViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.CheckInFragment
import com.taltaza.io.views.fragments.ManagerFragment
import com.taltaza.io.views.fragments.PrivacyPolicyFragment
import com.taltaza.io.views.widgets.TaltazaAppWidgetProvider
import com.taltaza.io.views.widgets.LottieView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.pawegio.kandroid.runDelayedOnUiThread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives search-row taps through onClicked and onClickedSeeMore, which the shared
 * searchCourseListAdapter calls with this activity as its listener.
 */
class MainActivity : BaseActivity(), CheckinInterface, SearchItemAdapter.ClickListener<SearchItems> {

    /**
     * Assigned only by initDashboardPager or loadManagerWithMessagesView and read only inside
     * them, so it is never touched before one of those layouts is built.
     */
    private lateinit var adapter: PagerAdapter
    /**
     * Stays null in the debug flavor; onCreate fills it for every other flavor.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Set by showMessagesBottomSheet and cleared after each bottom-sheet action or a tap on the
     * dimmed background, so actions only run while a conversation is selected.
     */
    private var selectedConversation: Conversation? = null
    /**
     * Badge flag handed to both tab-styling helpers; updateTabs changes it, and page listeners
     * read the current value each time a page is selected.
     */
    private var newMessages = false
    /**
     * Set by the user observer: false when the dashboard pager is built, true on the manager path
     * or when no layout is built. updateTabs uses it to pick the tab helper, and
     * showPrivacyPolicyFragment passes its current value to the new fragment.
     */
    private var userIsManagerOnly = false
    /**
     * Replaced by a new window on every showPopupWindow call; the back button and a checklist
     * result dismiss it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Loader view from the latest search popup; it is null until the popup is first opened, and
     * onClickedSeeMore returns early while it is null.
     */
    private var loaderSearch: LottieView? = null
    private var searchNoResultFound = false
    /**
     * Filled in onCreateOptionsMenu from menu positions 0 and 1; setTheme only changes the profile
     * icon once this is set.
     */
    var searchIconMenuItem: MenuItem? = null
    var profileIconMenuItem: MenuItem? = null
    /**
     * Resolved on first access; ViewModelProviders returns the same MainViewModel for this
     * activity across configuration changes.
     */
    internal val viewModel by lazy {
        ViewModelProviders
            .of(this, ViewModelFactory.getInstance(this))
            .get(MainViewModel::class.java)
    }

    /**
     * Used only by the bottom-sheet buttons to delete, archive or restore the selected
     * conversation.
     */
    private val sharedViewModel by lazy {
        ViewModelProviders
            .of(this, ViewModelFactory.getInstance(this))
            .get(SharedMessagingViewModel::class.java)
    }
    /**
     * One adapter shared by every search popup; subscribe's observers replace its items and
     * subCats, so earlier results stay visible until new ones arrive.
     */
    internal val searchCourseListAdapter = SearchItemAdapter(SearchCourseViewHolderFactory, this,
            R.layout.viewholder_searchitems,R.layout.viewholder_titlesearch_item, true)

    /**
     * Used by trackAppAndContentLanguages to read the current app language.
     */
    private val appLanguagesHelper = AppLanguageHelper(this)
    /**
     * Last query sent to the search; onClickedSeeMore reruns the search with it after a section's
     * see-more flag changes.
     */
    var searchQuery = ""
    companion object {
        /**
         * Tag used both to find an existing privacy policy dialog and to dismiss it in
         * closePrivacyPolicyFragment.
         */
        private const val ARG_FRAGMENT_PRIVACY_POLICY = "privacypolicy"
        /**
         * onBackPressed returns early while a fragment with this tag is present.
         */
        const val ARG_FRAGMENT_ERROR_TAG = "errortag"
        /**
         * Request code for the settings screen, whose result may carry a newly selected course.
         */
        const val REQUEST_CODE_PROFILE = 101

    }


    /**
     * Opens at most one tutorial per call. The introduction tutorial takes priority when the
     * organization enables it and the user has not seen it; otherwise the new-features tutorial
     * opens if unseen. The loading view is hidden in every case.
     */
    private fun checkIfTutorialIsNeeded() {

        if (userPrefs.organization?.showIntroductionTutorial == true && !viewModel.hasUserSeenTutorial(TutorialType.Introduction)) {
            launchTutorial(TutorialActivity(TutorialType.Introduction))
            hideLoadingView()
        } else if (!viewModel.hasUserSeenTutorial(TutorialType.NewFeatures)) {
            launchTutorial(TutorialActivity(TutorialType.NewFeatures))
        }

        hideLoadingView()
    }

    /**
     * Builds the intent only from the runtime class of the given instance; nothing else from the
     * instance is put in the intent.
     */
    private fun launchTutorial(tutorialActivity: TutorialActivity) {
        val intent = Intent(this, tutorialActivity::class.java)
        startActivity(intent)
    }

    /**
     * Reads the launch intent extras; its only effect is an analytics event when the widget
     * refresh flag is true.
     */
    private fun getStateVars() {
        intent?.extras?.let { extras ->
            if (extras.getBoolean(TaltazaAppWidgetProvider.CHECKLIST_REFRESH, false)) {
                logAnalyticsEvent("open_app_from_widget")
            }
        }
    }

    /**
     * Hides the sheet only from the expanded state; the callback set in setUpBottomSheet then
     * removes the dimmed background once the state reaches hidden.
     */
    private fun hideBottomSheet() {
        val bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Inverse of showLoadingView; both only flip visibility, so repeated calls change nothing
     * further.
     */
    private fun hideLoadingView() {
        findViewById<ConstraintLayout>(R.id.loadingView)?.visibility = View.GONE

        findViewById<CoordinatorLayout>(R.id.coordinatorLayoutMainActivity)?.visibility = View.VISIBLE
    }

    /**
     * Builds the main tabbed pager from the user's permissions and can run again whenever a new
     * user value arrives. Listeners are cleared before a new one is added, so repeated builds do
     * not stack page listeners.
     */
    private fun initDashboardPager(course: Course,
                                   showManagerFragment: Boolean,
                                   showMessage : Boolean,
                                   showKnowledgeSection: Boolean,
                                   managerToolkitVersion: Int) {
        // Hides the loading view 500 ms later on the UI thread, in addition to the immediate hide
        // done in checkIfTutorialIsNeeded.
        runDelayedOnUiThread(500L) { hideLoadingView() }

        // Uses the string resource when the course has no organization name.
        title = course.organizationName ?: getString(R.string.company_name)
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not recreate their fragments.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        adapter = ViewPagerAdapter(
            supportFragmentManager,
            showManagerFragment,
            showMessage,
            showKnowledgeSection,
            managerToolkitVersion)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).clearOnPageChangeListeners()
        adapter.notifyDataSetChanged()
        // setupWithViewPager recreates the tabs from the adapter, so the custom tab styling below
        // has to come after it.
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewPager))

        setDefaultTabs(this,
            resources,
            findViewById(R.id.tablayout),
            showManagerFragment, showMessage, showKnowledgeSection, newMessages,managerToolkitVersion )

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Redraws the tabs on every page change. The permission arguments are captured
                // from this call, while newMessages is read from the field each time.
                setDefaultTabs(this@MainActivity,
                    resources,
                    findViewById(R.id.tablayout),
                    showManagerFragment, showMessage, showKnowledgeSection, newMessages, managerToolkitVersion)

                // Position 3 is the manager tab only when managers have one; otherwise that slot
                // is messaging.
                val trackingTab = if (showManagerFragment) "manager_tab" else "messaging_tab"

                when (position) {
                    0 -> graph.analyticsService.logScreen(this@MainActivity, "checkin_tab")
                    1 -> graph.analyticsService.logScreen(this@MainActivity, "journey_tab")
                    2 -> graph.analyticsService.logScreen(this@MainActivity, "knowledge_tab")
                    3 -> graph.analyticsService.logScreen(this@MainActivity, trackingTab)
                    4 -> graph.analyticsService.logScreen(this@MainActivity, "messaging_tab")

                }


                // && binds tighter than ||. With no manager tab, position 3 shows the
                // new-conversation button; with one, position 3 hides it and position 4 shows it.
                if (position == 3 && !showManagerFragment || position == 4) {
                    findViewById<FloatingActionButton>(R.id.newConversationButton).show()
                } else {
                    findViewById<FloatingActionButton>(R.id.newConversationButton).hide()
                }
            }
        })
        checkIfTutorialIsNeeded()

        // ViewPager does not call onPageSelected for the page shown when the adapter is set, so
        // the button's starting state is set here.
        findViewById<FloatingActionButton>(R.id.newConversationButton).hide()

        setMainpageLoaded(true)
    }

    /**
     * Starts the user load only; the result reaches the user observer in subscribe, which rebuilds
     * the layout and hides the loading view.
     */
    private fun loadActiveUser(course: Course) {
        viewModel.getUser(course.id)
    }

    /**
     * Manager-only layout: it hides the tab bar, shows ManagerFragment in the manager container,
     * and takes the toolbar title from the view model. Each call registers another title observer.
     */
    private fun loadManagerOnlyView() {

        findViewById<TabLayout>(R.id.tablayout)?.visibility = View.GONE

        // Set an observer on the manager title
        viewModel.managerTitle.observe(this) { title ->
             if (title != null){
                 // Sets both the platform action bar and the support action bar; the support one
                 // is the toolbar installed in onCreate.
                 actionBar?.title = title
                 supportActionBar?.title = title
             }
         }

        // Load the manager title
        viewModel.loadManagerTitle()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.taltaza.io.roland.R.id.managerView, ManagerFragment.newInstance(true))
        transaction.addToBackStack(null)
        transaction.commit()

        findViewById<FrameLayout>(R.id.managerView)?.visibility = View.VISIBLE

        hideLoadingView()
    }

    /**
     * Two-tab pager: page 0 is the manager tab with the new-conversation button hidden, page 1 is
     * messaging with it shown. Tab styling is redrawn on every page change.
     */
    private fun loadManagerWithMessagesView() {

        runDelayedOnUiThread(500L) { hideLoadingView() }

        // The title comes from the stored course, since this path receives no course argument.
        title = userPrefs.course?.organizationName ?: getString(R.string.company_name)
        adapter = ManagerWithMessagesViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).clearOnPageChangeListeners()
        adapter.notifyDataSetChanged()
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewPager))
        resources.let {
            setTabsForManagerWithMessages(this,
                it,
                findViewById(R.id.tablayout), newMessages)
        }

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                setTabsForManagerWithMessages(this@MainActivity,
                    resources,
                    findViewById(R.id.tablayout), newMessages)

                when (position) {
                    0 -> {
                        graph.analyticsService.logScreen(this@MainActivity, "manager_tab")
                        findViewById<FloatingActionButton>(R.id.newConversationButton).hide()
                    }
                    1 -> {
                        graph.analyticsService.logScreen(this@MainActivity, "messaging_tab")
                        findViewById<FloatingActionButton>(R.id.newConversationButton).show()
                    }
                }
            }
        })
        checkIfTutorialIsNeeded()

        findViewById<FloatingActionButton>(R.id.newConversationButton).hide()
    }

    /**
     * Without an image URL, it tints the existing placeholder with the theme's contrast color, or
     * with -1 (opaque white as an ARGB int) when there is no course theme. With a URL, Glide loads
     * a circle-cropped image sized to 36 dp converted to pixels, using the account icon as
     * placeholder and on error.
     */
    private fun loadProfileIcon(user: User) {
        findViewById<ImageView>(R.id.profileImage)?.let { imageView ->
            if (user.imageUrl.isNullOrEmpty()) {
                val primaryContrastColor  =
                userPrefs.course?.theme?.getPrimaryContrastColor(this, R.color.primary)?:-1
                imageView.drawable?.setColorFilter(primaryContrastColor, android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                Glide.with(this)
                    .load(user.imageUrl)
                    .apply(RequestOptions.circleCropTransform()
                        .override((36).getDpiTopx(), (36).getDpiTopx())
                        .placeholder(R.drawable.ic_account)
                        .error(R.drawable.ic_account))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }
    }

    /**
     * Tags crash reports with the user id and course title only when both a stored user and a
     * course title exist; otherwise nothing is set.
     */
    private fun logUser() {
        userPrefs.user?.let { user ->
            userPrefs.course?.title?.let { course ->
                FirebaseCrashlytics.getInstance().setUserId(user.id.toString())
                FirebaseCrashlytics.getInstance().setCustomKey("Course", course)
            }
        }
    }

    /**
     * Fetches the current course's stories, picks the one with storyId (null if none matches, and
     * still passed on), then fetches that story's chapters. OpenChapterResponseHandler receives
     * chapterId to open the target. Nothing happens without a course id or story data.
     */
    private fun openChapter(storyId: Long, chapterId: Long) {
        graph?.userPrefs?.course?.id?.let { id ->
            graph?.storyService?.fetchStories(id) { result ->
                result.data?.let { stories ->
                    val story = stories.firstOrNull { it.id == storyId }
                    graph?.storyService?.fetchChapters(
                        storyId,
                        OpenChapterResponseHandler(
                            chapterId,
                            this,
                            story))
                }
            }
        }
    }

    /**
     * Callers in onClicked fill exactly one of peopleId, faqId and glossaryId, matching type; the
     * handler uses it to open the item inside the fetched category.
     */
    private fun openInfoItem(
        categoryId: Long,
        type: InformationCategory.Type,
        peopleId: Long?,
        faqId: Long?,
        glossaryId: Long?
    ) {
        graph?.infoService?.fetchCategory(
            categoryId.toString(),
            "",
            OpenInfoItemResponseHandler(type, peopleId, this, faqId, glossaryId)
        )
    }

    /**
     * Same story-then-chapters lookup as openChapter, with pageId also handed to the response
     * handler so a single page opens.
     */
    private fun openPage(storyId: Long, chapterId: Long, pageId: Long) {
        graph?.userPrefs?.course?.id?.let { id ->
            graph?.storyService?.fetchStories(id) { result ->
                result.data?.let { stories ->
                    val story = stories.firstOrNull { it.id == storyId }
                    graph?.storyService?.fetchChapters(
                        storyId,
                        OpenPageResponseHandler(
                            chapterId,
                            this,
                            story,
                            pageId))
                }
            }
        }
    }

    /**
     * isself tells ProfileActivity whether the shown user has the same id as the stored user.
     */
    internal fun openProfileActivity(user: User) {

        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtra(InformationItemActivity.ARG_USER, user)

        val id = user.id
        intent.putExtra(
            "isself",
            id == this.graph.userPrefs.user?.id
        )
        startActivity(intent)
    }

    /**
     * Started for a result; onActivityResult reads the selected course under REQUEST_CODE_PROFILE.
     */
    private fun openSettingsScreen() {
        startActivityForResult(Intent(applicationContext, ProfileSettingsActivity::class.java), REQUEST_CODE_PROFILE)
    }

    /**
     * Leaves the layout's tint unchanged when there is no course or theme, or when the helper
     * returns null.
     */
    private fun paintFabButton() {

        val primaryColor = graph.userPrefs.course?.theme?.getPrimaryColorUnlessItsWhite(this, R.color.primary)

        if(primaryColor != null){
            findViewById<FloatingActionButton>(R.id.newConversationButton).backgroundTintList = ColorStateList.valueOf(primaryColor)
        }

    }

    /**
     * Two paths. A stored course with an id other than -1 is selected, then its callback logs the
     * language comparison and loads the user. Otherwise, a course with an organization id selects
     * that organization and loads the user with course.id, which is -1 here. With no stored
     * course, nothing is loaded.
     */
    private fun reloadCourse() {
        userPrefs.course?.takeIf { course -> course.id != -1L }?.let { course ->
            viewModel.selectCourse(course) {
                trackAppAndContentLanguages()
                viewModel.getUser(course.id)
            }
        } ?: let {
            userPrefs.course?.let { course ->
                course.organizationId?.toLong()?.let { organizationId ->
                    viewModel.selectOrganization(organizationId) {
                        viewModel.getUser(course.id)
                    }
                }
            }
        }
    }

    /**
     * Gives all seven search sections the same see-more value; showPopupWindow calls it with false
     * so each new popup starts with every see-more flag off.
     */
    internal fun resetSeeMoreFlags(openSeeMore: Boolean){

        userPrefs.saveSeeMorePages(openSeeMore)
        userPrefs.saveSeeMoreStories(openSeeMore)
        userPrefs.saveSeeMoreGlossaries(openSeeMore)
        userPrefs.saveSeeMoreFaqs(openSeeMore)
        userPrefs.saveSeeMoreChapters(openSeeMore)
        userPrefs.saveSeeMoreCheckLists(openSeeMore)
        userPrefs.saveSeeMorePeople(openSeeMore)

    }

    /**
     * Starts the sheet hidden and links the dimmed background to it. Each action button does
     * nothing unless a conversation is selected; it then hides the sheet, runs the view model
     * action, and clears the selection.
     */
    private fun setUpBottomSheet() {
        BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet)).state =
            BottomSheetBehavior.STATE_HIDDEN
        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
            .setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        findViewById<View>(R.id.bottomSheetBackground).visibility = View.GONE
                    }
                }

                // slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded), and the
                // background alpha follows it while the sheet moves.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    findViewById<View>(R.id.bottomSheetBackground).run {
                        visibility = View.VISIBLE
                        alpha = slideOffset
                    }
                }
            })

        findViewById<View>(R.id.bottomSheetBackground)?.setOnClickListener {
            hideBottomSheet()
            selectedConversation = null
        }

        findViewById<LinearLayout>(R.id.deleteGroupButton)?.setOnClickListener {
            // The conversation id is converted to Long for the shared view model; a null id skips
            // the action and keeps the selection.
            selectedConversation?.id?.toLong()?.let {
                hideBottomSheet()
                sharedViewModel.deleteGroup(it)
                selectedConversation = null
            }
        }

        findViewById<LinearLayout>(R.id.archiveConversationButton)?.setOnClickListener {
            selectedConversation?.id?.toLong()?.let {
                hideBottomSheet()
                sharedViewModel.archiveConversation(it)
                selectedConversation = null
            }
        }

        findViewById<LinearLayout>(R.id.restoreConversationButton)?.setOnClickListener {
            selectedConversation?.id?.toLong()?.let {
                hideBottomSheet()
                sharedViewModel.restoreConversation(it)
                selectedConversation = null
            }
        }

        findViewById<LinearLayout>(R.id.editConversationButton)?.setOnClickListener {
            if (selectedConversation != null) {
                hideBottomSheet()
                val intent = Intent(this, EditConversationActivity::class.java)
                // Passes the whole selected conversation to the edit screen before the selection
                // is cleared.
                intent.putExtra("arg_conversation", selectedConversation)
                startActivity(intent)
                selectedConversation = null
            }
        }

    }

    private fun showLoadingView() {
        findViewById<ConstraintLayout>(R.id.loadingView)?.visibility = View.VISIBLE

        findViewById<CoordinatorLayout>(R.id.coordinatorLayoutMainActivity)?.visibility = View.GONE
    }

    /**
     * Reuses a dialog already registered under the tag instead of adding a second one. This
     * matters because the user observer can call this several times.
     */
    private fun showPrivacyPolicyFragment() {
        val fm = supportFragmentManager

        var privacyPolicyFragment = fm.findFragmentByTag(ARG_FRAGMENT_PRIVACY_POLICY)


        if (privacyPolicyFragment == null) {
            privacyPolicyFragment = PrivacyPolicyFragment.newInstance(userIsManagerOnly)
            privacyPolicyFragment.show(fm, ARG_FRAGMENT_PRIVACY_POLICY)

        } else fm.beginTransaction().show(privacyPolicyFragment).commit()
    }

    /**
     * Wires every LiveData observer, and must run before reloadCourse so the first user result is
     * caught. For example, a course id of 42 with a manager user gives the dashboard pager with
     * userIsManagerOnly false. Course id -1 with a manager who has messages gives the two-tab
     * manager pager and sets the flag true. Course id -1 with a non-manager builds no layout, but
     * still sets the flag and hides the loading view.
     */
    private fun subscribe() {
        viewModel.user.observeNonNull(this) { user ->
            this.user = user
            viewModel.selectUser(user)
            logUser()
            loadProfileIcon(user)

            if (!viewModel.isLatestPolicyVersionAccepted(user)) showPrivacyPolicyFragment()

            val isManager = user.isManager ?: false
            val hasMessages = user.messagesAreEnabled ?: false

            // Reads the view model's current value once; it is false if that LiveData has not been
            // set yet.
            val hasKnowledgeSectionAllowed = viewModel.isKnowlegeSectionAllowed.value ?: false

            // Falls back to version 2 when there is no organization or it has no toolkit version.
            val managerToolkitVersion = userPrefs.organization?.managerToolkitVersion ?: 2

            userPrefs.course?.takeIf { course -> course.id != -1L }?.let {
                initDashboardPager(it, isManager, hasMessages, hasKnowledgeSectionAllowed, managerToolkitVersion)
                userIsManagerOnly = false
            } ?: run {
                if (isManager && hasMessages) {
                    loadManagerWithMessagesView()
                } else if (isManager && !hasMessages) {
                    loadManagerOnlyView()
                }
                userIsManagerOnly = true
            }

            hideLoadingView()
        }

        // API errors go to onApiError, which hides the loading view before showing the error
        // container.
        viewModel.error.observe(this) {
            it?.let(::onApiError)
        }

        // Counts unread notifications for the badge. For example, 12 unread shows "9+", 5 shows
        // "5", and 0 hides the bubble while leaving the old text in place.
        viewModel.notifications.observe(this) {
            it?.let { notifications ->
                val unreadNotifications = ArrayList<CourseNotification>()
                for (notification in notifications)
                    if (!notification.read) unreadNotifications.add(notification)

                val numberOfUnreadNotifications = unreadNotifications.size

                if (numberOfUnreadNotifications > 0) {
                    findViewById<TextView>(R.id.numberOfNotifications)?.text =
                            if (numberOfUnreadNotifications > 9) "9+"
                            else numberOfUnreadNotifications.toString()
                }

                findViewById<Group>(R.id.notificationBubble)?.run {
                    visibility = if (numberOfUnreadNotifications > 0) View.VISIBLE else View.GONE
                }
            }
        }

        // Search results and category data arrive separately, and each one refreshes the shared
        // adapter.
        viewModel.searchCourse.observeNonNull(this){
            searchCourseListAdapter.items = it
            searchCourseListAdapter.notifyDataChanged()
        }
        viewModel.searchCourseCat.observeNonNull(this){
            searchCourseListAdapter.subCats = it
            searchCourseListAdapter.notifyDataChanged()
        }
    }

    /**
     * Compares app and content language case-insensitively, so "EN" against "en" logs
     * same_language.
     */
    private fun trackAppAndContentLanguages() {
        val appLang = appLanguagesHelper.getCurrentAppLanguage()
        val contentLang = userPrefs.course?.run { selectedLanguage?.code }?:""
        val trackingName = if(appLang.equals(contentLang, true)) "same_language" else "different_language"
        graph.analyticsService.logAnalyticsEvent(this, trackingName)
    }

    /**
     * Dismisses only when the fragment is showing as a dialog. dismissAllowingStateLoss still
     * works after the activity state has been saved.
     */
    fun closePrivacyPolicyFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(ARG_FRAGMENT_PRIVACY_POLICY)
        if (fragment != null && fragment is PrivacyPolicyFragment) {
            if (fragment.showsDialog) fragment.dismissAllowingStateLoss()
        }

    }

    /**
     * Results other than RESULT_OK are ignored. A profile result carrying a course always shows
     * the loading view and reloads the user. The language, button-color and analytics updates run
     * only when that course's id is not -1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_PROFILE -> {

                data?.let { intent ->
                    if (intent.hasExtra("selected_course")) {
                        val course = intent.getParcelableExtra<Course>("selected_course")

                        course?.let { it1 ->
                            if (it1.id != -1L) {

                                trackAppAndContentLanguages()
                                paintFabButton()
                                viewModel.selectCourseAnalytics(it1)
                                graph.analyticsService.logAnalyticsEvent(this, "selected_a_course")

                            }
                            showLoadingView()
                            loadActiveUser(it1)
                        }

                    }
                }

            }
            // Takes the fragment at index 1 of the manager's list as the check-in fragment. It
            // restores the video's position, playing state and volume, defaulting to 0, false and
            // 0f when an extra is missing.
            FullScreenVideoActivity.ARG_FULL_SCREEN_VIDEO -> {
                val fragment = supportFragmentManager.fragments[1]
                if (fragment is CheckInFragment && data != null) {

                    data.extras?.run {
                        val timeYield = getLong(FullScreenVideoActivity.ARG_MILLI_SECONDS_PLAYING, 0)
                        val isPlaying = getBoolean(FullScreenVideoActivity.ARG_IS_VIDEO_PLAYER_PLAYING, false)
                        val videoVolume = getFloat(FullScreenVideoActivity.ARG_VIDEO_VOLUME, 0f)

                        fragment.videoGoToForeGround(timeYield, isPlaying, videoVolume)

                    }
                }
            }
        }
    }

    /**
     * The loading view is hidden first so the error container, drawn by the base class, can be
     * seen.
     */
    override fun onApiError(error: Exception) {
        hideLoadingView()
        super.handleError(error, R.id.error_fragment_container)
    }

    // Back presses are consumed without navigating away from the main screen
    override fun onBackPressed() {
        val errorFragment = supportFragmentManager.findFragmentByTag(ARG_FRAGMENT_ERROR_TAG)
        if (errorFragment != null) return

        supportFragmentManager.findFragmentByTag(ARG_FRAGMENT_PRIVACY_POLICY)
    }

    /**
     * Routes a tapped search result by its type string. Each branch returns without action when an
     * id it needs is null, and a checklist result only closes the popup.
     */
    override fun onClicked(item: SearchItems) {

        when(item.type){
            SearchItems.SearchType.Page.type -> {
                if(item.storyId != null && item.chapterId != null && item.id != null){

                    openPage(item.storyId!!, item.chapterId!!, item.id!!)

                }
            }
            // Builds a Story from the result's id, name and image so ChaptersActivity can open it
            // directly, without a fetch.
            SearchItems.SearchType.Stories.type ->{
                Story(
                    item.id!!,
                    item.name!!,
                    item.imageUrl,
                    0,
                    0,
                    false,
                    null).let { story ->
                    graph.analyticsService.logAnalyticsEvent(this, "opened_story")
                    val intent = Intent(this, ChaptersActivity::class.java)
                    intent.putExtra("active_story", story)
                    // The activity slides in from the bottom, and this screen slides out toward
                    // the top.
                    val options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top).toBundle()
                    startActivity(intent, options)
                }
            }
            SearchItems.SearchType.Glossaries.type ->{

                if (item.categoryId == null) return
                openInfoItem(
                    item.categoryId!!.toLong()
                    , InformationCategory.Type.Glossary
                    , null
                    , null
                    , item.id)
                }
            SearchItems.SearchType.FAQ.type ->{

                if (item.categoryId == null) return
                openInfoItem(
                    item.categoryId!!.toLong()
                    , InformationCategory.Type.Faq
                    , null
                    , item.id
                    , null)
            }
            SearchItems.SearchType.Chapters.type -> {

                if(item.storyId == null) return
                if(item.chapterId == null) return

                openChapter(item.storyId!!.toLong(), item.chapterId!!.toLong())
            }

            SearchItems.SearchType.CheckList.type -> popupWindow?.dismiss()

            SearchItems.SearchType.People.type -> {

                if (item.categoryId == null) return
                openInfoItem(
                    item.categoryId!!.toLong()
                    , InformationCategory.Type.People
                    , item.id
                    , null
                    ,null)

            }
        }

    }

    /**
     * Saves the tapped section's see-more flag, then reruns the search with the last sent query
     * for the current course, or -1 without one. The flag is saved even when the loader is null,
     * but the search is skipped until a popup exists. Unknown types return at once.
     */
    override fun onClickedSeeMore(item: SearchItems, openSeeMore: Boolean) {
     val courseId = userPrefs?.course?.id ?: -1L
        when(item.type){
            SearchItems.SearchType.Page.type -> {
                userPrefs.saveSeeMorePages(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.Stories.type -> {
                userPrefs.saveSeeMoreStories(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.Glossaries.type -> {
                userPrefs.saveSeeMoreGlossaries(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.FAQ.type -> {
                userPrefs.saveSeeMoreFaqs(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.Chapters.type -> {
                userPrefs.saveSeeMoreChapters(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.CheckList.type -> {
                userPrefs.saveSeeMoreCheckLists(openSeeMore)
                loaderSearch?: return
            }
            SearchItems.SearchType.People.type -> {
                userPrefs.saveSeeMorePeople(openSeeMore)
                loaderSearch?: return
            }
            else -> return
        }
        loaderSearch?.visibility = View.VISIBLE
        viewModel.search(courseId,
            searchQuery,
            loaderSearch)
    }

    /**
     * setContentView must come first because every later step looks up views. The loading view
     * goes up before subscribe and reloadCourse so it covers the screen until the user observer
     * builds a layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        getStateVars()

        setSupportActionBar(findViewById(R.id.toolbar))

        showLoadingView()
        subscribe()
        reloadCourse()
        setUpBottomSheet()

        findViewById<FloatingActionButton>(R.id.newConversationButton)?.setOnClickListener {
            startActivity(Intent(this, CreateConversationActivity::class.java))
        }

        paintFabButton()

        // Analytics is set up only outside the debug flavor.
        if (BuildConfig.FLAVOR != "debug") {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        }
    }

    /**
     * Menu items are taken by position, with search at index 0 and profile at index 1. The profile
     * item gets a custom action view, and clicks on an action view do not reach
     * onOptionsItemSelected, so it has its own click listener.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.menu_mainpage, menu)

        profileIconMenuItem = menu.getItem(1)
        searchIconMenuItem = menu.getItem(0)


        // Passing the parent with attach set to false gives the view that parent's layout params
        // without adding it to the layout.
        val actionView = LayoutInflater.from(this)
            .inflate(R.layout.profile_image_layout, findViewById(R.id.coordinatorLayoutMainActivity), false)
            .apply { contentDescription = getString(R.string.accessibility_profile) }

        profileIconMenuItem?.actionView = actionView

        profileIconMenuItem?.actionView?.setOnClickListener {
            openSettingsScreen()
        }

        menu.setMenuIconsColors(course, this)
        return true

    }

    /**
     * Profile opens settings and search opens the popup. The return value is false in every case
     * after calling super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_item_profile -> {
                openSettingsScreen()
            }

        }

        if(item.itemId == com.taltaza.io.roland.R.id.search){

            showPopupWindow()

        }


        super.onOptionsItemSelected(item)
        return false
    }

    /**
     * Refreshes the notification badge, the profile icon and, for a course whose id is not -1, its
     * checklist items. When the course-change flag is set, it reloads the course and then resets
     * the flag, so the next resume does not reload again.
     */
    override fun onResume() {
        super.onResume()

        viewModel.fetchNotifications()

        userPrefs.user?.let { user ->
            loadProfileIcon(user)
        }

        // Refreshes the checklist items of the active course
        userPrefs.course?.let { course ->

            if (course.id == -1L) return@let

            viewModel.getCheckListItems(course.id)
        }

        if (userPrefs.courseChange == true) {
            reloadCourse()
            userPrefs.resetCourseHasChanged()
        }
    }

    /**
     * Switches to page 1 with animation; in the dashboard pager that page is logged as the journey
     * tab.
     */
    override fun openSJourneyScreen() {
        findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(1, true)
    }

    /**
     * Puts the tab bar back to the resource primary and contrast colors after the base class
     * resets its own theme.
     */
    override fun resetTheme() {
        super.resetTheme()

        findViewById<TabLayout>(R.id.tablayout)?.run {
            background = ColorDrawable(ContextCompat.getColor(this@MainActivity, R.color.primary))
            setSelectedTabIndicatorColor(ContextCompat.getColor(this@MainActivity, R.color.contrast))
        }

    }

    /**
     * Spreads a course theme through the screen: loading background, profile menu icon, every
     * ThemableFragment child, and the tab bar. The tabs are restyled from the stored user's
     * permissions with the new-message badge set to false.
     */
    override fun setTheme(theme: CustomTheme) {
        super.setTheme(theme)

        findViewById<ConstraintLayout>(R.id.loadingView)?.background = ColorDrawable(theme.getPrimaryColor(this, R.color.primary))

        val primaryContrastColor = theme.getPrimaryContrastColor(this, R.color.primary)
        val profileIcon = AppCompatResources.getDrawable(this, R.drawable.ic_account)
        profileIcon?.setColorFilter(primaryContrastColor, PorterDuff.Mode.SRC_ATOP)
        profileIconMenuItem?.icon = profileIcon

        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is ThemableFragment) {
                fragment.setTheme(theme)
            }
        }

        findViewById<TabLayout>(R.id.tablayout)?.run {
            background = ColorDrawable(theme.getPrimaryColor(this@MainActivity, R.color.primary))
            setSelectedTabIndicatorColor(theme.getContrastColor(this@MainActivity, R.color.contrast))

            val managerPermission = userPrefs.user?.isManager ?: false
            val messageFeaturePermission = userPrefs.user?.messagesAreEnabled ?: false
            val knowledgeSectionPermission = viewModel.isKnowlegeSectionAllowed.value ?: false

            val managerToolkitVersion = userPrefs.organization?.managerToolkitVersion ?: 2

            this@MainActivity.resources.also {
                setDefaultTabs(this@MainActivity, it,this,
                    managerPermission ,messageFeaturePermission, knowledgeSectionPermission, false, managerToolkitVersion)
            }
        }
    }

    /**
     * Admins see edit and delete. Archive or restore is shown depending on the conversation's
     * archived state. The sheet is then expanded, and the selection stays stored until an action
     * or a background tap clears it.
     */
    fun showMessagesBottomSheet(isAdmin: Boolean, conversation: Conversation) {
        selectedConversation = conversation

        findViewById<LinearLayout>(R.id.editConversationButton)?.visibility =
            if (isAdmin) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(R.id.deleteGroupButton)?.visibility =
            if (isAdmin) View.VISIBLE else View.GONE

        if (conversation.isArchived) {
            findViewById<LinearLayout>(R.id.restoreConversationButton)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.archiveConversationButton)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.archiveConversationButton)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.restoreConversationButton)?.visibility = View.GONE
        }

        val bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Opens a new full-screen, focusable search popup on each call and binds it to the shared
     * adapter. Typed text of at least 3 trimmed characters is sent after a 500 ms background
     * delay, while the keyboard's search action sends at once. courseId is captured when the popup
     * opens, or -1 without a course.
     */
    fun showPopupWindow(){
        lateinit var backbt: ImageView
        lateinit var search: EditText
        val dashBoardSearchList: RecyclerView?
        lateinit var noResultFound: TextView
        val libraryInflater = LayoutInflater.from(this)
        val takePopupView = libraryInflater.inflate(R.layout.dialog_popup_search_dashboard, null)
        popupWindow = PopupWindow(takePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        // Placed at the top of the main layout, shifted 16 px across and 40 px up.
        popupWindow!!.showAtLocation(this.findViewById<View>(com.taltaza.io.roland.R.id.coordinatorLayoutMainActivity), Gravity.TOP, 16, -40)
        popupWindow!!.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        dashBoardSearchList = takePopupView.findViewById(R.id.dashBoardSearchList)
        loaderSearch = takePopupView.findViewById(R.id.forwardToNewManagerLoader)
        search = takePopupView.findViewById(com.taltaza.io.roland.R.id.search)
        backbt = takePopupView.findViewById(R.id.backbt)
        noResultFound = takePopupView.findViewById(R.id.noResult_tv)

        dashBoardSearchList?.setHasFixedSize(true)
        dashBoardSearchList?.setItemViewCacheSize(20)
        dashBoardSearchList?.layoutManager  = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        dashBoardSearchList?.adapter = searchCourseListAdapter
        dashBoardSearchList?.removeAllViews()
        dashBoardSearchList?.swapAdapter(searchCourseListAdapter, true)

        dashBoardSearchList?.adapter?.notifyDataSetChanged()


        backbt.setOnClickListener {
            popupWindow!!.dismiss()

        }

        resetSeeMoreFlags(false)
        var courseId: Long = -1
        userPrefs?.let {
            it.course?.let { course ->
                courseId = course.id
            }
        }

        // previousQuery and currentQuery belong to this watcher object and are shared by all its
        // coroutines.
        search.addTextChangedListener( object : TextWatcher {
            private var previousQuery = ""
            private var currentQuery = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                val searchText = text.toString()

                // Text with fewer than 3 characters, or only blanks, stops and hides the loader
                // without searching.
                if(searchText.isEmpty() || searchText.isBlank() || searchText.count() < 3 || searchText == " ") {
                    loaderSearch?.visibility = View.GONE
                    loaderSearch?.pauseAnimation()
                    loaderSearch?.progress = 0f
                    return
                }

                // Catches text long enough but padded, e.g. "ab " is 3 characters yet trims to
                // "ab", which is 2, so no search runs.
                if(searchText.trim().count() < 3){
                    loaderSearch?.visibility = View.GONE
                    loaderSearch?.pauseAnimation()
                    loaderSearch?.progress = 0f
                    return
                }
                loaderSearch?.visibility = View.VISIBLE

                currentQuery = searchText.trim()
                CoroutineScope(Default).launch {

                    // A trimmed query equal to the last one sent starts no new search.
                    if(previousQuery == currentQuery){
                        delay(100)
                        return@launch
                    }

                    searchQuery = currentQuery

                    // currentQuery is read again after the delay, so the search uses the latest
                    // text entered by then.
                    delay(500)
                    if (!isActive) return@launch

                    // The view model call and the loader update move back to the main thread;
                    // previousQuery is updated only after the search is sent.
                    withContext(Main){
                        viewModel.search(courseId,
                            currentQuery,
                            loaderSearch)

                        previousQuery = currentQuery

                    }
                }
            }
        })

        // Returning true consumes the keyboard search action, even when the text is too short;
        // other actions return false and go to the default handling.
        search.setOnEditorActionListener{ _,actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {

                var currentQuery = search.text.toString().trim()
                if(search.text.isEmpty() || currentQuery.isBlank() || currentQuery.count() < 3 || currentQuery == " ") {
                    loaderSearch?.visibility = View.GONE
                    loaderSearch?.pauseAnimation()
                    loaderSearch?.progress = 0f
                    return@setOnEditorActionListener true
                }

                if(search.text.trim().count() < 3){
                    loaderSearch?.visibility = View.GONE
                    loaderSearch?.pauseAnimation()
                    loaderSearch?.progress = 0f
                    return@setOnEditorActionListener true
                }
                loaderSearch?.visibility = View.VISIBLE

                currentQuery = search.text.toString().trim()
                searchQuery = currentQuery

                viewModel.search(courseId,
                    currentQuery,
                    loaderSearch)

                return@setOnEditorActionListener true
            }
            false
        }

        // Old observers are removed first, so each popup's no-result label is the only one updated
        // and opening the popup again does not stack observers.
        viewModel.searchNoResultFound.removeObservers(this)
        viewModel.searchNoResultFound.observe(this) { result ->

            if(result == true){
                noResultFound.visibility = View.VISIBLE
            }else {
                noResultFound.visibility = View.GONE
            }

        }

    }

    /**
     * Stores the badge flag, then redraws the tabs with the helper that matches the current
     * layout. Permissions come from the user last set by the observer.
     */
    fun updateTabs(showNewMessagesNotification: Boolean) {

        newMessages = showNewMessagesNotification

        val managerPermission = user?.isManager ?: false
        val messageFeaturePermission = user?.messagesAreEnabled ?: false
        val knowledgeSectionPermission = viewModel.isKnowlegeSectionAllowed.value ?: false

        val managerToolkitVersion = userPrefs.organization?.managerToolkitVersion ?: 2


        if (userIsManagerOnly) {
            setTabsForManagerWithMessages(this,
                resources,
                findViewById(R.id.tablayout), newMessages)
        } else {
            setDefaultTabs(this,resources,findViewById(R.id.tablayout),
                managerPermission,messageFeaturePermission, knowledgeSectionPermission, newMessages, managerToolkitVersion)
        }
    }
}
