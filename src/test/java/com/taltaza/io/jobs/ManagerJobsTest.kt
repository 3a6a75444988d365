/*
 * Robolectric tests drive the manager toolkit and a few learner screens against the stub backend,
 * acting as a user would. Each test may first change backend records, then builds activities one
 * at a time. The intent that one screen starts is checked and used to build the next. Clicks and
 * typed text drive the screens, and each test then checks the rows on screen, the backend's
 * request log and its stored records. The helpers run in chains: home, then managerHome, then
 * open; newHiresList, then profileOf, then tab. RecyclerViews are laid out by hand and the main
 * looper is idled explicitly, because nothing here runs a real frame or activity stack.
 */
package com.taltaza.io.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.canhub.cropper.CropImageActivity
import com.google.android.material.tabs.TabLayout
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story
import com.taltaza.io.views.activities.AddNewHiresActivity
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.activities.EssayActivity
import com.taltaza.io.views.activities.FullScreenImageActivity
import com.taltaza.io.views.activities.FullScreenVideoActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.ManagerChecklistActivity
import com.taltaza.io.views.activities.MyIntroductionActivity
import com.taltaza.io.views.activities.NewHireChaptersActivity
import com.taltaza.io.views.activities.NewHireCheckListActivity
import com.taltaza.io.views.activities.NewHireLikertScaleActivity
import com.taltaza.io.views.activities.NewHireManageInviteActivity
import com.taltaza.io.views.activities.NewHireProfileActivity
import com.taltaza.io.views.activities.NewHireStoriesActivity
import com.taltaza.io.views.activities.NewHiresChecklistFilterActivity
import com.taltaza.io.views.activities.NewHiresFiltersActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.taltaza.io.views.activities.NewHiresSortByActivity
import com.taltaza.io.views.activities.ResendIntroductionActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.activities.TipsAndTricksActivity
import com.taltaza.io.views.fragments.CheckInFragment
import com.taltaza.io.views.fragments.ForwardNewHireDialogFragment
import com.taltaza.io.views.fragments.ManageForwardAndAssignDialogFragment
import com.taltaza.io.views.fragments.ManagerFragment
import com.taltaza.io.views.fragments.NewHireChecklistFragment
import com.taltaza.io.views.fragments.NewHireEssayAnswersFragment
import com.taltaza.io.views.fragments.NewHireLikertScaleFragment
import com.taltaza.io.views.fragments.NewHireProgressFragment
import com.taltaza.io.views.fragments.TipFragment
import com.taltaza.io.views.widgets.ThemingTextView
import com.wootric.androidsdk.Wootric
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.backend.Upload

/**
 * Tests that change backend data (organization, find, db) must do so before the screen that reads
 * it is built, since the data is loaded when the activity starts.
 */
class ManagerJobsTest : AppTest() {

    /** Logs in as LoginFragment does, then follows StartActivity to the home screen. */
    private fun home(email: String, password: String): ActivityController<MainActivity> {
        // The session has to exist before StartActivity is built, because startMainActivity is
        // invoked right after setup and the home screen is expected to load with it.
        logIn(email, password)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.startMainActivity(true)
        var next: Intent? = null
        // The intent is captured inside the condition because nextStartedActivity removes it from
        // the shadow's queue; a second read would return null.
        waitFor("the home screen") { shadowOf(start).nextStartedActivity?.also { next = it } != null }
        // launch also asserts that the started intent targets MainActivity, so a login that lands
        // elsewhere fails here.
        return launch(next!!, MainActivity::class.java)
    }

    private fun managerHome(): MainActivity {
        val main = home(MANAGER, MANAGER_PASSWORD).get()
        // managerView yields null until a ManagerFragment is attached and has a view, so the
        // condition covers both the fragment and its tile button being inflated.
        waitFor("the manager tiles") { managerView(main)?.findViewById<View>(R.id.newHireListButton) != null }
        return main
    }

    /**
     * Takes the first attached ManagerFragment; null when none is attached or its view is not
     * created yet.
     */
    private fun managerView(a: FragmentActivity): View? =
        a.supportFragmentManager.fragments.filterIsInstance<ManagerFragment>().firstOrNull()?.view

    /** Clicks [id] on [a]'s manager home and returns the intent it started. */
    private fun open(a: MainActivity, id: Int): Intent {
        // The !! throws if the manager fragment is missing, which is why callers get the activity
        // from managerHome, which has already waited for the tiles.
        managerView(a)!!.findViewById<View>(id).performClick()
        // Returns the intent the click queued; reading it consumes it from the shadow, so each
        // click can be opened only once.
        return shadowOf(a).nextStartedActivity
    }

    /** Lays [rv] out on a phone-sized area and returns the texts of view [id] in its rows. */
    private fun rowTexts(rv: RecyclerView, id: Int): List<String> {
        // A RecyclerView creates no child rows until it is measured and laid out; an exact 1080 by
        // 4000 area gives room for every row of the short lists used here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // Only attached children are read, so rows beyond the laid-out height would be missing;
        // mapNotNull drops rows that lack view id, such as header rows in mixed lists.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /**
     * Matches by substring, so "Lena" finds the row showing "Lena Learner"; first throws
     * NoSuchElementException when no row matches, failing the test at that point.
     */
    private fun row(rv: RecyclerView, id: Int, text: String): View {
        rowTexts(rv, id)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(id)?.text?.toString()?.contains(text) == true }
    }

    /**
     * Shorthand for launch when only the activity, not its controller, is needed.
     */
    private fun <T : Activity> start(intent: Intent, type: Class<T>): T = launch(intent, type).get()

    private fun <T : Activity> launch(intent: Intent, type: Class<T>): ActivityController<T> {
        // Comparing the component's class name catches a click that opened a different screen
        // before that screen is built with the wrong type.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Sets a value of the manager's organization in the backend, before the app reads it. */
    private fun organization(key: String, value: Any?) {
        // Organization 1 is looked up with !!, so a missing record throws; the value lands in the
        // record the app fetches when the screen loads.
        backend.find("organizations", 1)!![key] = value
    }

    private fun newHiresList(): ActivityController<NewHiresListActivity> {
        // The controller is kept, rather than only the activity, so callers can pause and resume
        // the list to make it reload.
        val controller = launch(open(managerHome(), R.id.newHireListButton), NewHiresListActivity::class.java)
        val list = controller.get()
        // The list counts as loaded once the assigned-to-me counter reads "1" and the confirmed
        // list shows two names.
        waitFor("the new hires") { list.findViewById<TextView>(R.id.labelAssignedToMeCounter).text == "1" && rowTexts(list.findViewById(R.id.newHiresList), R.id.newHireName).size == 2 }
        return controller
    }

    private fun profileOf(name: String): NewHireProfileActivity {
        val list = newHiresList().get()
        // The click goes to the newHireProfile view inside the row, not to the row itself.
        row(list.findViewById(R.id.newHiresList), R.id.newHireName, name).findViewById<View>(R.id.newHireProfile).performClick()
        val profile = start(shadowOf(list).nextStartedActivity, NewHireProfileActivity::class.java)
        // Tabs are added only after the profile data arrives, so a tab count above zero shows that
        // the load finished.
        waitFor("the profile") { profile.findViewById<TabLayout>(R.id.newHireTabs).tabCount > 0 }
        return profile
    }

    /** Shows the profile's tab [index] and returns the list of the page it shows. */
    private fun tab(profile: NewHireProfileActivity, index: Int, page: Class<out Fragment>): RecyclerView {
        // Changing currentItem alone creates no page fragment; the pager must also be measured and
        // laid out, and the looper idled, so the fragment transaction for that page runs.
        val pager = profile.findViewById<ViewPager>(R.id.viewpager_new_hire)
        pager.currentItem = index
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 1800)
        shadowOf(Looper.getMainLooper()).idle()
        // The first fragment of the requested class is used; every page type checked here shows
        // its items in coursesInfoRecyclerView.
        return profile.supportFragmentManager.fragments.first { page.isInstance(it) }.requireView().findViewById(R.id.coursesInfoRecyclerView)
    }

    /** Taps the done button of [title] for [name] in [list] and waits until the server has it. */
    private fun tick(list: RecyclerView, title: String, name: String, times: Int) {
        // The rows must be laid out before the matching row can be found among the children.
        rowTexts(list, R.id.title)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title)?.text.toString() == title &&
            it.findViewById<TextView>(R.id.checklistProfileName).text.toString() == name }.findViewById<View>(R.id.doneButton).performClick()
        // Advances the main looper's clock by 1.1 seconds so that work the click posts with a
        // delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // times is the total number of checklist POSTs in the log since the test began, so a
        // second tick in the same test passes 2.
        waitFor("the tick") { backend.requestLog.count { it.startsWith("POST /manager/checklists/") } == times }
    }

    /**
     * Flattens a view tree in pre-order, starting with v itself, so that views of one type can be
     * picked from anywhere inside a fragment.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun `J43 manager home opens the toolkit`() {
        val home = managerHome()

        // open consumes the started intent, so the screen is only checked for its type here, not
        // built.
        assertEquals(NewHiresListActivity::class.java.name, open(home, R.id.newHireListButton).component?.className)
        // Reaching the tiles is expected to have set the manager's organization on the server.
        assertTrue(backend.requestLog.any { it.startsWith("POST /set_organization?id=1 200") })
    }

    @Test
    fun `J44 lists, searches and filters new hires`() {
        // Set before the list is launched, because the list reads the organization when it starts.
        organization("manager_toolkit_version", 1)
        // Gives user 3 a first day of now; the final assertion expects only Tina Twofactor to
        // remain once the Today start-date option is applied.
        backend.find("users", 3)!!["first_day"] = backend.now()
        val controller = newHiresList()
        val list = controller.get()
        val confirmed = list.findViewById<RecyclerView>(R.id.newHiresList)

        // Sorted because the test does not pin the order of confirmed hires.
        assertEquals(listOf("Lena Learner", "Tina Twofactor"), rowTexts(confirmed, R.id.newHireName).sorted())
        assertEquals("2", list.findViewById<TextView>(R.id.labelYourNewHireCounter).text.toString())
        assertEquals(listOf("Piet Pending"), rowTexts(list.findViewById(R.id.newHiresPendingForInvitationList), R.id.newHireName))

        // The lower-case query must still match "Lena Learner", and the request log shows the
        // search is done on the server.
        list.findViewById<EditText>(R.id.searchEditText).setText("lena")
        waitFor("the search") { rowTexts(confirmed, R.id.newHireName) == listOf("Lena Learner") }
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/newhires/confirmed?search=lena 200") })
        // Clearing the search has to bring back both confirmed hires.
        list.findViewById<EditText>(R.id.searchEditText).setText("")
        waitFor("the whole list") { rowTexts(confirmed, R.id.newHireName).size == 2 }

        list.findViewById<View>(R.id.filterSettingsBtn).performClick()
        val filters = start(shadowOf(list).nextStartedActivity, NewHiresFiltersActivity::class.java)
        row(filters.findViewById(R.id.startDateOptions), R.id.option, "Today").performClick()
        filters.findViewById<View>(R.id.sortByCard).performClick()
        // The sort screen is started for a result, and its request intent is kept to hand the
        // answer back later.
        val sortIntent = shadowOf(filters).nextStartedActivityForResult
        val sort = start(sortIntent.intent, NewHiresSortByActivity::class.java)
        sort.findViewById<View>(R.id.highPerformanceCard).performClick()
        // Robolectric does not deliver results between separately built activities, so the sort
        // screen's result code and intent are passed to the filters screen by hand.
        shadowOf(filters).receiveResult(sortIntent.intent, shadowOf(sort).resultCode, shadowOf(sort).resultIntent)
        assertEquals(filters.getString(R.string.high_performance), filters.findViewById<TextView>(R.id.selectedSortBy).text.toString())
        filters.findViewById<View>(R.id.apply).performClick()
        // Applying the filters closes the filters screen; the list is expected to pick them up
        // when it resumes.
        assertTrue(filters.isFinishing)

        // Pausing and resuming the list controller is what makes it reload with the applied
        // filters.
        controller.pause().resume()
        assertEquals(listOf("Tina Twofactor"), rowTexts(confirmed, R.id.newHireName))
        // The counter follows the filter, dropping from 2 to 1.
        assertEquals("1", list.findViewById<TextView>(R.id.labelYourNewHireCounter).text.toString())
    }

    @Test
    fun `the start-date filter still holds when a course is picked`() {
        organization("manager_toolkit_version", 1)
        backend.find("users", 3)!!["first_day"] = backend.now()
        // Gives user 1 two course ids before the list loads, so the course filter can be combined
        // with the start-date filter.
        backend.find("users", 1)!!["_courses"] = mutableListOf(1L, 2L)
        val controller = newHiresList()
        val list = controller.get()

        list.findViewById<View>(R.id.filterSettingsBtn).performClick()
        val filters = start(shadowOf(list).nextStartedActivity, NewHiresFiltersActivity::class.java)
        row(filters.findViewById(R.id.startDateOptions), R.id.option, "Today").performClick()
        row(filters.findViewById(R.id.courseOptions), R.id.option, "Globex basics").performClick()
        filters.findViewById<View>(R.id.apply).performClick()

        controller.pause().resume()
        // With both a start date and a course chosen, only Tina Twofactor still appears, so
        // picking a course must not clear the date filter.
        assertEquals(listOf("Tina Twofactor"), rowTexts(list.findViewById(R.id.newHiresList), R.id.newHireName))
    }

    @Test
    fun `scrolling to the end of the new hires loads the next page`() {
        @Suppress("UNCHECKED_CAST")
        (backend.db["settings"] as MutableMap<String, Any?>)["page_size"] = 1L
        val list = start(open(managerHome(), R.id.newHireListButton), NewHiresListActivity::class.java)
        val confirmed = list.findViewById<RecyclerView>(R.id.newHiresList)
        // One row while the counter reads "2" shows that the counter reports the total, not the
        // rows loaded so far.
        waitFor("the first page") { rowTexts(confirmed, R.id.newHireName).size == 1 && list.findViewById<TextView>(R.id.labelYourNewHireCounter).text == "2" }

        // Scrolling near the end of the list is what asks for the next page.
        confirmed.smoothScrollBy(0, 200)
        // The looper is advanced 50 ms on every check so the smooth scroll and the page request it
        // triggers can progress.
        waitFor("the second page") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rowTexts(confirmed, R.id.newHireName).size == 2 }
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/newhires/confirmed") && it.contains("page=2") })
    }

    @Test
    fun `J45 shows a new hire's profile and progress`() {
        val profile = profileOf("Lena")

        assertEquals("Lena Learner", profile.findViewById<TextView>(R.id.userName).text.toString())
        // Lena is new hire 1 on the server, so her profile is fetched by that id.
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/newhires/1 200") })
        val tabs = profile.findViewById<TabLayout>(R.id.newHireTabs)
        // Checks the tab titles in order against string resources, so the test does not depend on
        // locale text.
        assertEquals(listOf(R.string.profile_title, R.string.new_hire_checklist, R.string.new_hire_progress, R.string.title_likert).map { profile.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun `J46 drills into a new hire's stories, chapters, checklist, essays and likert answers`() {
        organization("manager_toolkit_version", 1)
        // The answers map is keyed by question id and stored on user 1 before the profile loads:
        // one entry holds essay text, the other likert values.
        backend.find("users", 1)!!["_answers"] = mutableMapOf<String, Any?>(
            "10" to mutableMapOf<String, Any?>("answer" to mutableMapOf("text" to "How to close a deal"), "earned" to 0L, "at" to backend.now()),
            "9" to mutableMapOf<String, Any?>("answer" to mutableMapOf("likert_answers" to mapOf("91" to 4L, "92" to 5L)), "earned" to 0L, "at" to backend.now()))
        val profile = profileOf("Lena")

        // Page 2 of the pager is the progress page; its course row opens the stories, and a story
        // row opens its chapters.
        row(tab(profile, 2, NewHireProgressFragment::class.java), R.id.courseName, "Welcome to Acme").performClick()
        val stories = start(shadowOf(profile).nextStartedActivity, NewHireStoriesActivity::class.java)
        waitFor("the stories") { rowTexts(stories.findViewById(R.id.storiesListRV), R.id.courseName) == listOf("Your first week", "Going further") }
        row(stories.findViewById(R.id.storiesListRV), R.id.courseName, "Your first week").performClick()
        val chapters = start(shadowOf(stories).nextStartedActivity, NewHireChaptersActivity::class.java)
        waitFor("the chapters") { rowTexts(chapters.findViewById(R.id.storiesListRV), R.id.courseName) == listOf("Meet the company", "Check your knowledge") }

        // Page 1 lists the checklist per course; the new hire's checklist screen has to show the
        // handbook task.
        row(tab(profile, 1, NewHireChecklistFragment::class.java), R.id.courseName, "Welcome to Acme").performClick()
        val checklist = start(shadowOf(profile).nextStartedActivity, NewHireCheckListActivity::class.java)
        assertTrue(rowTexts(checklist.findViewById(R.id.toDoList), R.id.checklistTitle).contains("Read the employee handbook"))

        // Page 3 lists essay answers per course; only the one essay answer set on the server
        // should be shown.
        row(tab(profile, 3, NewHireEssayAnswersFragment::class.java), R.id.courseName, "Welcome to Acme").performClick()
        val essays = start(shadowOf(profile).nextStartedActivity, EssayActivity::class.java)
        assertEquals(listOf("How to close a deal"), rowTexts(essays.findViewById(R.id.essayList), R.id.answerLabel))

        row(tab(profile, 4, NewHireLikertScaleFragment::class.java), R.id.courseName, "Welcome to Acme").performClick()
        val likert = start(shadowOf(profile).nextStartedActivity, NewHireLikertScaleActivity::class.java)
        // The likert screen needs 300 ms of looper time before its list shows its page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("How do you feel so far?"), rowTexts(likert.findViewById(R.id.LikertList), R.id.pageLabel))
        // Two requests under the new hire's path are expected across all the pages opened here.
        assertEquals(2, backend.requestLog.count { it.startsWith("GET /manager/newhires/1/") })
    }

    @Test
    fun `J47 accepts a pending new hire`() {
        val list = newHiresList().get()
        // The pending hire is opened through the profileRoot view of its row in the pending list.
        row(list.findViewById(R.id.newHiresPendingForInvitationList), R.id.newHireName, "Piet").findViewById<View>(R.id.profileRoot).performClick()
        val profile = start(shadowOf(list).nextStartedActivity, NewHireProfileActivity::class.java)
        val manage = profile.findViewById<View>(R.id.manageInviteTv)
        // On the default screen, below the pending new hire's details.
        waitFor("the invite button") { profile.window.decorView.let { it.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY)); it.layout(0, 0, 320, 470) }; manage.isShown && manage.height > 0 }
        manage.performClick()
        val invite = start(shadowOf(profile).nextStartedActivity, NewHireManageInviteActivity::class.java)
        assertEquals("Piet Pending", invite.findViewById<TextView>(R.id.manageInviteNewHireName).text.toString())

        invite.findViewById<View>(R.id.confirmBtn).performClick()
        // The invite screen finishes once the server has answered the confirm.
        waitFor("the answer") { invite.isFinishing }
        assertEquals(invite.getString(R.string.manage_invite_done), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requestLog.any { it.startsWith("POST /manager/newhires/4/manager_approved 200") })
        // Approval is checked in the stored new_hires record for user 4, not only in the request
        // log.
        assertEquals(true, backend.list("new_hires").first { it["user"] == 4L }["approved"])
    }

    /** Opens the profile options of Lena and taps [button] (forward or assign); returns the sheet. */
    private fun forwardSheet(button: Int): Pair<NewHireProfileActivity, View> {
        // Sets the organization before profileOf, since the profile reads it when it loads.
        organization("manager_toolkit_version", 1)
        val profile = profileOf("Lena")
        // profileOption opens a dialog; the forward or assign button is taken from the most recent
        // dialog.
        profile.findViewById<View>(R.id.profileOption).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // Idling commits the transaction that shows the sheet fragment; single throws if no sheet,
        // or more than one, is attached.
        shadowOf(Looper.getMainLooper()).idle()
        return profile to profile.supportFragmentManager.fragments.filterIsInstance<ManageForwardAndAssignDialogFragment>().single().requireView()
    }

    @Test
    fun `J48 forwards a new hire to another manager`() {
        val (profile, manage) = forwardSheet(R.id.forwardHireButton)
        // Find people opens a second dialog fragment with the managers who can take the hire.
        manage.findViewById<View>(R.id.layoutFindPeople).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val find = profile.supportFragmentManager.fragments.filterIsInstance<ForwardNewHireDialogFragment>().single().requireView()
        val managers = find.findViewById<RecyclerView>(R.id.availableManagersList)
        waitFor("the managers") { rowTexts(managers, R.id.managerName) == listOf("Mia Mentor") }

        row(managers, R.id.managerName, "Mia").findViewById<View>(R.id.managerCard).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picking a manager fills the name into the first sheet, which stays open.
        assertEquals("Mia Mentor", manage.findViewById<TextView>(R.id.forwardNameFilled).text.toString())
        manage.findViewById<View>(R.id.actionBtn).performClick()
        waitFor("the forward") { profile.isFinishing }
        assertEquals(profile.getString(R.string.successfully_forwarded), ShadowToast.getTextOfLatestToast())
        // After the forward, the stored record for user 1 names manager 6.
        assertEquals(6L, backend.list("new_hires").first { it["user"] == 1L }["manager"])
    }

    @Test
    fun `a new hire can be assigned to a manager invited by email`() {
        val (profile, manage) = forwardSheet(R.id.assignHireButton)
        // invitePeople switches the sheet to a form for a manager who is not yet a user.
        manage.findViewById<View>(R.id.invitePeople).performClick()
        manage.findViewById<EditText>(R.id.firstNameEditText).setText("Nora")
        manage.findViewById<EditText>(R.id.lastNameEditText).setText("Newlead")
        // The action button stays disabled with names alone and is enabled once an email is
        // entered.
        assertTrue(!manage.findViewById<View>(R.id.actionBtn).isEnabled)
        manage.findViewById<EditText>(R.id.emailEditText).setText("nora@taltaza.test")
        assertTrue(manage.findViewById<View>(R.id.actionBtn).isEnabled)

        manage.findViewById<View>(R.id.actionBtn).performClick()
        waitFor("the assignment") { profile.isFinishing }
        assertEquals(profile.getString(R.string.successfully_assigned), ShadowToast.getTextOfLatestToast())
        val nora = backend.list("users").single { it["email"] == "nora@taltaza.test" }
        // The invited manager becomes a new user, and the hire's record points to that user with
        // requested set to true.
        assertTrue(backend.list("new_hires").any { it["user"] == 1L && it["manager"] == nora["id"] && it["requested"] == true })
        // Some message in the backend outbox must contain the invited address.
        assertTrue(backend.outbox.any { it.values.contains("nora@taltaza.test") })
    }

    @Test
    fun `J49 adds a new hire to my list`() {
        organization("manager_toolkit_version", 1)
        val list = newHiresList().get()
        list.findViewById<View>(R.id.addNewHireBtn).performClick()
        val add = start(shadowOf(list).nextStartedActivity, AddNewHiresActivity::class.java)
        val hires = add.findViewById<RecyclerView>(R.id.addNewHiresList)
        // Only hires not yet on this manager's list are offered; sorted because their order is not
        // pinned.
        waitFor("the new hires to add") { rowTexts(hires, R.id.newHireName).sorted() == listOf("Bo Buddy", "Sam Single") }

        row(hires, R.id.newHireName, "Bo").findViewById<View>(R.id.newHireAddArea).performClick()
        // Adding asks for confirmation in a dialog before anything is sent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonAcceptInvitation).performClick()
        // Success shows as the row's label switching to the added text, which is read again from
        // the relaid row on each check.
        waitFor("the added label") { row(hires, R.id.newHireName, "Bo").findViewById<TextView>(R.id.addNewHireText).text == add.getString(R.string.added) }
        assertTrue(backend.requestLog.any { it.startsWith("POST /manager/newhires?id=5 200") })
        // The stored record ties user 5 to manager 2.
        assertTrue(backend.list("new_hires").any { it["user"] == 5L && it["manager"] == 2L })
    }

    @Test
    fun `J50 records my introduction with a photo`() {
        val intro = start(open(managerHome(), R.id.myIntroductionButton), MyIntroductionActivity::class.java)
        waitFor("my introduction") { intro.findViewById<TextView>(R.id.myIntroductionTitle).text.toString() == "Hi, I am Mark" }
        // The profile menu item switches the introduction into editing; the test clicks it again
        // at the end and expects that second click to save.
        shadowOf(intro).clickMenuItem(R.id.menu_item_profile)
        intro.findViewById<EditText>(R.id.myIntroductionTitleEdit).setText("Hello from Mark")

        intro.findViewById<View>(R.id.cameraButton).performClick()
        // The camera button starts the crop screen for a result; its request is kept so crop's
        // answer can be passed back.
        val cropRequest = shadowOf(intro).nextStartedActivityForResult
        val crop = start(cropRequest.intent, CropImageActivity::class.java)
        // Writes a 40 by 30 PNG into the cache so the crop screen has a real file to open.
        val photo = File(app.cacheDir, "photo.png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The crop screen starts its own picker for a result; the test answers it with the PNG's
        // file Uri.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The view tagged "crop" confirms the crop and sets the crop screen's result.
        crop.window.decorView.findViewWithTag<View>("crop").performClick()
        shadowOf(intro).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        shadowOf(intro).clickMenuItem(R.id.menu_item_profile)

        // A second introduction fetch marks the reload that follows the save.
        waitFor("the saved introduction") { backend.requestLog.count { it.startsWith("GET /manager/introduction 200") } == 2 }
        assertEquals("Hello from Mark", intro.findViewById<TextView>(R.id.myIntroductionTitle).text.toString())
        val saved = backend.find("users", 2)!!["_intro"] as Map<*, *>
        assertEquals("Hello from Mark", saved["title"])
        // The saved image url is checked only for its ending, not for an exact name.
        assertTrue(saved["image_url"].toString().endsWith(".jpg"))
    }

    @Test
    fun `J51 resends my introduction to a new hire`() {
        val profile = profileOf("Lena")
        profile.findViewById<View>(R.id.profileOption).performClick()
        // The resend button sits in the same options dialog as forward and assign.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.resendIntroductionButton).performClick()
        val resend = start(shadowOf(profile).nextStartedActivity, ResendIntroductionActivity::class.java)
        // The resend screen opens prefilled with the manager's saved introduction title.
        waitFor("my introduction") { resend.findViewById<EditText>(R.id.myIntroductionTitleEdit).text.toString() == "Hi, I am Mark" }

        resend.findViewById<View>(R.id.confirmBtn).performClick()
        waitFor("the resend") { resend.isFinishing }
        assertTrue(backend.requestLog.any { it.startsWith("POST /manager/newhires/1/send_introduction_message 200") })
        // The direct chat is the non-group conversation whose members are users 1 and 2 in any
        // order; the resent text has to appear among its messages.
        val chat = backend.list("conversations").first { it["group"] == false && (it["members"] as List<*>).toSet() == setOf(1L, 2L) }
        assertTrue((chat["messages"] as List<*>).any { (it as Map<*, *>)["text"].toString().startsWith("Hi, I am Mark") })
    }

    @Test
    fun `J52 ticks a manager checklist item and filters by new hire`() {
        val checklist = start(open(managerHome(), R.id.managerCheckListButton), ManagerChecklistActivity::class.java)
        val todo = checklist.findViewById<RecyclerView>(R.id.checkListTodo)
        // Five rows in the to-do list means the checklist has loaded.
        waitFor("the checklist") { rowTexts(todo, R.id.title).size == 5 }
        // Two seconds of looper time let the header settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // One item is done out of six in total, so five are to do, matching the row count above.
        assertEquals("1/6 Tasks completed", checklist.findViewById<TextView>(R.id.checkListTaskHeader).text.toString())

        tick(todo, "Plan a welcome lunch", "Lena Learner", 1)
        assertTrue(backend.requestLog.any { it.startsWith("POST /manager/checklists/2?user_id=1 200") })
        // Lena's ticks are sorted before comparing because their stored order is not pinned.
        assertEquals(listOf(1L, 2L), (backend.list("new_hires").first { it["user"] == 1L }["_ticks"] as List<*>).sortedBy { it as Long })
        // The ticked item moves to the done list, which now has two rows.
        assertEquals(2, rowTexts(checklist.findViewById(R.id.checkListDone), R.id.title).size)

        // The profile menu item opens the new hire filter for a result.
        shadowOf(checklist).clickMenuItem(R.id.menu_item_profile)
        val filterRequest = shadowOf(checklist).nextStartedActivityForResult
        val filter = start(filterRequest.intent, NewHiresChecklistFilterActivity::class.java)
        filter.findViewById<EditText>(R.id.searchEditText).setText("Tina")
        waitFor("the search") { rowTexts(filter.findViewById(R.id.newHiresList), R.id.newHireName) == listOf("Tina Twofactor") }
        filter.findViewById<EditText>(R.id.searchEditText).setText("")
        waitFor("the whole list") { rowTexts(filter.findViewById(R.id.newHiresList), R.id.newHireName).containsAll(listOf("Lena Learner", "Tina Twofactor")) }
        // Tapping Lena, then the filter's menu item, returns the choice that is passed back to the
        // checklist below.
        row(filter.findViewById(R.id.newHiresList), R.id.newHireName, "Lena").performClick()
        shadowOf(filter).clickMenuItem(R.id.menu_item_profile)
        shadowOf(checklist).receiveResult(filterRequest.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // After this filter result the to-do list shows items only for Tina Twofactor.
        assertEquals(setOf("Tina Twofactor"), rowTexts(todo, R.id.checklistProfileName).toSet())
    }

    @Test
    fun `a manager checklist item ticked by mistake can be unticked`() {
        val checklist = start(open(managerHome(), R.id.managerCheckListButton), ManagerChecklistActivity::class.java)
        waitFor("the checklist") { rowTexts(checklist.findViewById(R.id.checkListTodo), R.id.title).size == 5 }

        // The first tick is on the to-do list; the second tick taps the same item in the done
        // list, so the POST count reaches 2.
        tick(checklist.findViewById(R.id.checkListTodo), "Plan a welcome lunch", "Lena Learner", 1)
        tick(checklist.findViewById(R.id.checkListDone), "Plan a welcome lunch", "Lena Learner", 2)
        // Unticking removes the item from Lena's stored ticks, leaving only the first one.
        assertEquals(listOf(1L), backend.list("new_hires").first { it["user"] == 1L }["_ticks"])
        // The unticked item returns to the to-do list, bringing it back to five rows.
        assertEquals(5, rowTexts(checklist.findViewById(R.id.checkListTodo), R.id.title).size)
    }

    @Test
    fun `J53 shows, searches and opens tips for managers`() {
        val tips = start(open(managerHome(), R.id.tipsAndTricksButton), TipsAndTricksActivity::class.java)
        val grid = tips.findViewById<RecyclerView>(R.id.tipsAndTricksGrid)
        // The grid mixes category headers and tips; empty texts are filtered out so each list
        // holds only one kind of row.
        waitFor("the tips") { rowTexts(grid, R.id.categoryTitle).filter { it.isNotEmpty() } == listOf("Before day one", "First weeks") }
        assertEquals(listOf("Call before the first day", "Plan weekly check-ins", "Celebrate small wins"), rowTexts(grid, R.id.tipTitle).filter { it.isNotEmpty() })

        tips.findViewById<EditText>(R.id.searchEditText).setText("weekly")
        waitFor("the search") { rowTexts(grid, R.id.tipTitle).filter { it.isNotEmpty() } == listOf("Plan weekly check-ins") }
        // The search is sent to the server together with the language id.
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/tips?language_id=gb&search=weekly 200") })
        row(grid, R.id.tipTitle, "Plan weekly").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping a tip shows it in a TipFragment on the same screen, not in a new activity.
        val tip = tips.supportFragmentManager.fragments.filterIsInstance<TipFragment>().single().requireView()
        assertEquals("Fifteen minutes a week keeps you in touch.", tip.findViewById<TextView>(R.id.tipContent).text.toString())
    }

    @Test
    fun `J54 shows a profile picture and my introduction video full screen`() {
        val profile = profileOf("Lena")
        profile.findViewById<View>(R.id.profileImage).performClick()
        val image = launch(shadowOf(profile).nextStartedActivity, FullScreenImageActivity::class.java).get()
        // The full-screen image gets the profile picture's absolute url in its intent.
        assertEquals(backend.baseUrl + "images/lena.png", image.intent.getStringExtra(FullScreenImageActivity.ARG_IMAGE_URI))
        image.findViewById<View>(R.id.buttonCloseZoomambleImage).performClick()
        assertTrue(image.isFinishing)

        (backend.find("users", 2)!!["_intro"] as MutableMap<String, Any?>)["video_url"] = backend.baseUrl + "media/intro.mp4"
        // The video url is set before the introduction screen loads it.
        val intro = start(open(managerHome(), R.id.myIntroductionButton), MyIntroductionActivity::class.java)
        waitFor("my introduction") { intro.findViewById<TextView>(R.id.myIntroductionTitle).text.toString() == "Hi, I am Mark" }
        intro.findViewById<View>(R.id.buttonWelcomeFullScreenVideo).performClick()
        val request = shadowOf(intro).nextStartedActivityForResult
        // The video screen is started for a result and gets the video url as an extra.
        assertEquals(backend.baseUrl + "media/intro.mp4", request.intent.getStringExtra(FullScreenVideoActivity.ARG_VIDEO_URI))
        val video = start(request.intent, FullScreenVideoActivity::class.java)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.closeIconView).visibility)
        video.findViewById<View>(R.id.buttonCloseFullScreenVideo).performClick()
        assertTrue(video.isFinishing)
        // Closing the video reports RESULT_OK to the introduction screen.
        assertEquals(Activity.RESULT_OK, shadowOf(video).resultCode)
    }

    /** Opens the chapters of the learner's first story, as the journey does, and waits for the error screen. */
    private fun chaptersWithError(breakIt: () -> Unit): Pair<ChaptersActivity, View> {
        logIn()
        // result turns the callback-style fetchStories call into a value; the first story of the
        // learner's first page is used.
        val story = result<Response<List<Story>>> { graph.storyService.fetchStories(1, it) }.data!!.first()
        // breakIt runs after the story is fetched, so the chapters screen opens with a valid story
        // but fails to load its chapters.
        breakIt()
        val chapters = start(Intent(app, ChaptersActivity::class.java).putExtra("active_story", story), ChaptersActivity::class.java)
        // The error screen is found by the "errortag" fragment tag; it counts as shown once that
        // fragment has a view.
        waitFor("the error screen") { chapters.supportFragmentManager.findFragmentByTag("errortag")?.view != null }
        return chapters to chapters.supportFragmentManager.findFragmentByTag("errortag")!!.requireView()
    }

    @Test
    fun `J55 shows the error screen when the backend is down`() {
        // With the backend stopped, the error screen shows the no-valid-data title and a
        // contact-support button.
        val (chapters, error) = chaptersWithError { backend.stop() }

        assertEquals(chapters.getString(R.string.mainpage_no_valid_data_title), error.findViewById<TextView>(R.id.errorPageTitle).text.toString())
        val button = error.findViewById<Button>(R.id.loadingBackButton)
        assertEquals(chapters.getString(R.string.mainpage_backbutton_contact_support), button.text.toString())
        button.performClick()
        val mail = shadowOf(chapters).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The support mail is a SENDTO intent with exactly one address, the app's support address.
        assertEquals(chapters.getString(R.string.support_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun `a refused request offers a retry that reloads the home screen`() {
        // Clearing user 1's courses makes the server refuse the chapters request, which gives a
        // retry button rather than contact support.
        val (chapters, error) = chaptersWithError { (backend.find("users", 1)!!["_courses"] as MutableList<*>).clear() }

        val button = error.findViewById<Button>(R.id.loadingBackButton)
        assertEquals(chapters.getString(R.string.mainpage_backbutton_retry), button.text.toString())
        // The device is online again.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as having internet access, so the retry sees the device as
        // online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        button.performClick()
        // Retry closes the chapters screen and restarts the home screen.
        assertTrue(chapters.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(chapters).nextStartedActivity.component?.className)
    }

    @Test
    fun `J56 themes the home screen with the course colours and font`() {
        // Uploads a font from the test resources and stores its url in course 1's stylesheet
        // before the learner logs in.
        val font = backend.store(Upload("title.ttf", "font/ttf", javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes()))
        val styles = backend.find("courses", 1)!!["mobile_stylesheet"] as MutableMap<String, Any?>
        (styles["title_font"] as MutableMap<String, Any?>)["url"] = font
        val home = home(LEARNER, LEARNER_PASSWORD)
        // The learner's home is ready once a CheckInFragment has a view.
        waitFor("the learner's home") { home.get().supportFragmentManager.fragments.any { it is CheckInFragment && it.view != null } }
        // Pause and resume make the home screen apply the course theme it has loaded.
        home.pause().resume()

        // The tab layout background must be a ColorDrawable with the colour given in the expected
        // literal.
        assertEquals(Color.parseColor("#1E5AA8"), (home.get().findViewById<View>(R.id.tablayout).background as ColorDrawable).color)
        val titles = home.get().supportFragmentManager.fragments.first { it is CheckInFragment }.requireView().let { views(it).filterIsInstance<ThemingTextView>() }
        // Drawing the texts onto a small canvas prompts them to style themselves.
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        var courseFont: Typeface? = null
        // Each check draws the titles again and asks the font cache for the course title font; the
        // callback sets courseFont once the font is ready.
        waitFor("the course font") {
            titles.forEach { it.draw(canvas) }
            graph.fontCache.getTypeface(graph.userPrefs.course!!.theme!!.titleFontStyling!!) { courseFont = it }
            courseFont != null
        }
        titles.forEach { it.draw(canvas) }
        // Identity comparison checks that a title uses the cached Typeface instance itself.
        assertTrue(titles.any { it.typeface === courseFont })
        assertTrue(backend.requestLog.any { it.startsWith("GET /files/1/title.ttf 200") })
    }

    @Test
    fun `J57 asks for the NPS survey when a manager has new hires`() {
        // Cleared first, so the assertion sees only surveys requested in this test.
        Wootric.requestedSurveys.clear()
        newHiresList()
        // Opening the new hires list with hires present should make the latest survey request
        // "user_eligible".
        assertEquals("user_eligible", Wootric.requestedSurveys.last())
    }
}
