package com.taltaza.io.jobs

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.data.repository.HrFormRepositoryImpl
import com.taltaza.io.models.CheckListItem
import com.taltaza.io.models.ChecklistResponse
import com.taltaza.io.models.Course
import com.taltaza.io.models.Response
import com.taltaza.io.services.WidgetService
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.ManagePreferencesActivity
import com.taltaza.io.views.activities.PDFViewerActivity
import com.taltaza.io.views.activities.PrivacyPolicyActivity
import com.taltaza.io.views.activities.ProfileSettingsActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.activities.TutorialActivity
import com.taltaza.io.views.activities.TutorialType
import com.taltaza.io.views.fragments.CheckInFragment
import com.taltaza.io.views.fragments.PrivacyPolicyFragment
import com.taltaza.io.views.widgets.TaltazaAppWidgetProvider
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.reactivex.schedulers.Schedulers
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn
import java.io.File
import java.util.TimeZone

class HomeJobsTest : AppTest() {

    private fun logged(prefix: String) = synchronized(backend.requestLog) { backend.requestLog.any { it.startsWith(prefix) } }

    private val learner get() = backend.list("users").first { it["email"] == LEARNER }

    private fun ticks() = synchronized(backend) { (learner["_ticks"] as? List<*>).orEmpty().map { (it as Number).toLong() } }

    /** Logs in and selects the learner's only course through the app's services. */
    private fun logInWithCourse() {
        logIn()
        val courses = result<Response<List<Course>>> { graph.courseService.fetch(it) }
        graph.courseService.select(courses.data!!.first())
    }

    /** Opens the home screen and waits until its tabs are built. */
    private fun openHome(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the home tabs") { controller.get().findViewById<TabLayout>(R.id.tablayout).tabCount > 0 }
        return controller
    }

    private fun checkIn(main: MainActivity): CheckInFragment {
        waitFor("the check-in tab") { main.supportFragmentManager.fragments.any { it is CheckInFragment && it.view != null } }
        return main.supportFragmentManager.fragments.filterIsInstance<CheckInFragment>().first()
    }

    /** The shown row of [list] whose view [id] reads [text]. */
    private fun row(list: RecyclerView, id: Int, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }

    private fun started(from: android.app.Activity): Intent = shadowOf(from).nextStartedActivity

    @Test
    fun `picks an organisation and course`() {
        logIn()
        // StartActivity opens the picker with these extras through a framework TaskStackBuilder,
        // whose intents Robolectric does not record.
        val pick = Intent(app, ProfileSettingsActivity::class.java).putExtra("open_drawer", true).putExtra("comes_from_deep_link", true)
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java, pick).setup().get()
        val grid = settings.findViewById<RecyclerView>(R.id.courseGrid)
        waitFor("the course list") { row(grid, R.id.courseTitle, "Welcome to Acme") != null }
        assertEquals("Acme", (grid.getChildAt(0).findViewById<TextView>(R.id.categoryTitle)).text.toString())

        row(grid, R.id.courseTitle, "Welcome to Acme")!!.findViewById<View>(R.id.courseLayout).performClick()
        waitFor("the course to be stored") { graph.userPrefs.course?.id == 1L && graph.userPrefs.organization?.id == 1L }
        settings.onBackPressed()

        assertEquals(1L, shadowOf(settings).resultIntent.getParcelableExtra<Course>("selected_course")?.id)
        assertTrue(logged("GET /courses/1 200"))
    }

    @Test
    fun `a manager picks the toolkit of an organisation without courses`() {
        logIn(MANAGER, MANAGER_PASSWORD)
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        val grid = settings.findViewById<RecyclerView>(R.id.courseGrid)
        val toolkit = app.getString(R.string.manager_toolkit_title)
        waitFor("the course list") { row(grid, R.id.courseTitle, toolkit) != null }

        row(grid, R.id.courseTitle, toolkit)!!.findViewById<View>(R.id.courseLayout).performClick()

        waitFor("the toolkit to be stored") { graph.userPrefs.course?.id == -1L }
        assertTrue(logged("POST /set_organization?id=1 200"))
        settings.onBackPressed()
        assertEquals(-1L, shadowOf(settings).resultIntent.getParcelableExtra<Course>("selected_course")?.id)
    }

    @Test
    fun `shows the home dashboard`() {
        logInWithCourse()
        val controller = openHome()
        val main = controller.get()

        // Check-in, journey, knowledge and messaging: the learner is no manager.
        assertEquals(4, main.findViewById<TabLayout>(R.id.tablayout).tabCount)
        assertEquals("Acme", main.title)
        // Two unread notifications in the badge on the profile icon. The badge sits in the toolbar
        // menu, which Robolectric builds only after the first answer arrived during setup();
        // coming back to the screen fetches the notifications again.
        controller.pause().resume()
        waitFor("the unread badge") { main.findViewById<TextView>(R.id.numberOfNotifications)?.text == "2" }
        assertTrue(logged("GET /courses/1/information_categories 200"))
        assertTrue(logged("GET /user_preferences 200"))
    }

    @Test
    fun `accepts the latest privacy policy`() {
        learner["policy_version_accepted"] = 1L
        logInWithCourse()
        val main = openHome().get()
        waitFor("the policy dialog") { main.supportFragmentManager.findFragmentByTag("privacypolicy")?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("privacypolicy") as PrivacyPolicyFragment
        val view = dialog.requireView()

        view.findViewById<View>(R.id.buttonAcceptPrivacyPolicy).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.privacyPolicyPleaseAcceptError).visibility)
        view.findViewById<CheckBox>(R.id.checkBoxPrivacyPolicy).performClick()
        view.findViewById<View>(R.id.buttonAcceptPrivacyPolicy).performClick()

        waitFor("the dialog to close") { main.supportFragmentManager.findFragmentByTag("privacypolicy") == null }
        assertEquals(2L, (learner["policy_version_accepted"] as Number).toLong())
    }

    @Test
    fun `reads the privacy policy`() {
        logInWithCourse()
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        waitFor("the user") { graph.userPrefs.user != null }
        settings.findViewById<View>(R.id.buttonPrivacyPolicy).performClick()
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, started(settings)).setup().get()
        policy.findViewById<View>(R.id.ButtonPrivacyPolicy).performClick()
        val open = started(policy)
        assertEquals("${backend.baseUrl}docs/policy.pdf", open.getStringExtra("url"))

        val viewer = Robolectric.buildActivity(PDFViewerActivity::class.java, open).setup().get()

        waitFor("the downloaded policy") { viewer.findViewById<View>(R.id.loaderPDF).visibility == View.GONE }
        assertTrue(File(app.cacheDir, "privacy_policy.pdf").readText().startsWith("%PDF-"))
        assertTrue(logged("GET /docs/policy.pdf 200"))
    }

    @Test
    fun `reads the privacy policy from the login screen`() {
        // The login screen's policy lies at the app's default backend address.
        val docs = BackendStandIn()
        docs.start(8089)
        try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            waitFor("the login screen") { start.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.privacy_policy) != null }
            start.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.privacy_policy, 0)
            val open = started(start)
            assertEquals("http://127.0.0.1:8089/docs/privacy_policy.pdf", open.getStringExtra("url"))

            val viewer = Robolectric.buildActivity(PDFViewerActivity::class.java, open).setup().get()
            waitFor("the downloaded policy") { viewer.findViewById<View>(R.id.loaderPDF).visibility == View.GONE }
            assertTrue(File(app.cacheDir, "privacy_policy.pdf").readText().startsWith("%PDF-"))
            assertTrue(docs.requestLog.any { it.startsWith("GET /docs/privacy_policy.pdf 200") })
        } finally {
            docs.stop()
        }
    }

    @Test
    fun `shows the check-in overview`() {
        logInWithCourse()
        val home = openHome()
        val main = home.get()
        val checkIn = checkIn(main).requireView()

        waitFor("the welcome") { checkIn.findViewById<TextView>(R.id.welcome_text).text.toString().startsWith("Welcome! These stories") }
        assertTrue(checkIn.findViewById<TextView>(R.id.welcome_title).text.toString().endsWith("Lena!"))
        waitFor("the buddies") { checkIn.findViewById<TextView>(R.id.followersSubHeader).text.toString() == "Mark, Bo" }
        waitFor("the checklist") { (checkIn.findViewById<RecyclerView>(R.id.checkListRecyclerView).adapter?.itemCount ?: 0) > 0 }
        assertTrue(logged("GET /courses/1/stories 200"))
        assertTrue(logged("GET /form?course_id=1 200"))

        // Every visit refreshes the stored HR-form texts, also when they are stored already.
        backend.list("hr_forms")[0]["submit_page_title"] = "Ready to send?"
        val forms = HrFormRepositoryImpl(app, graph.userService)
        forms.getHrForm(1L)
        waitFor("the new form text") { forms.getSubmitPageStrings().subscribeOn(Schedulers.io()).blockingGet()[0].value == "Ready to send?" }

        // Stories that fail to load on a later visit stop their loader.
        backend.stop()
        home.pause().resume()
        assertEquals(View.VISIBLE, checkIn.findViewById<View>(R.id.continueStoriesLoader).visibility)
        waitFor("the failed stories") { checkIn.findViewById<View>(R.id.continueStoriesLoader).visibility == View.GONE }
    }

    @Test
    fun `ticks a checklist item`() {
        logInWithCourse()
        // A deadline given in UTC counts alike in every time zone: 2 days and an hour ahead is 3 days left.
        backend.find("checklists", 1)!!["due_date"] = DateTime.now(DateTimeZone.UTC).plusDays(2).plusHours(1).toString("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        val main = openHome().get()
        val checkIn = checkIn(main).requireView()
        val pending = checkIn.findViewById<RecyclerView>(R.id.checkListRecyclerView)
        try {
            waitFor("the deadline") { row(pending, R.id.title, "Send your bank details to HR") != null }
            assertEquals("3 days left", row(pending, R.id.title, "Send your bank details to HR")!!.findViewById<TextView>(R.id.duedate).text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
        waitFor("the checklist") { row(pending, R.id.title, "Read the employee handbook") != null }

        row(pending, R.id.title, "Read the employee handbook")!!.findViewById<View>(R.id.doneButton).performClick()

        val done = checkIn.findViewById<RecyclerView>(R.id.checkListRecyclerViewCompleted)
        waitFor("the item in the completed list") { row(done, R.id.title, "Read the employee handbook") != null }
        waitFor("the tick to reach the backend") { 2L in ticks() }
        assertTrue(graph.userPrefs.widgetChecklist!!.checklists.first { it.id == 2L }.checked)

        // The first ticked item brings the checklist info popup; "continue" marks it seen.
        val popup = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.nice_work), popup.findViewById<TextView>(R.id.titleChecklist).text.toString())
        popup.findViewById<View>(R.id.continueButton).performClick()
        waitFor("the popup to be marked seen") { learner["show_checklist_info_popup"] == false }
    }

    @Test
    fun `a tick the backend refuses is rolled back`() {
        logInWithCourse()
        val main = openHome().get()
        val checkIn = checkIn(main).requireView()
        val pending = checkIn.findViewById<RecyclerView>(R.id.checkListRecyclerView)
        waitFor("the checklist") { row(pending, R.id.title, "Set up your laptop") != null }
        synchronized(backend) { backend.list("checklists").removeIf { it["id"] == 4L } }

        row(pending, R.id.title, "Set up your laptop")!!.findViewById<View>(R.id.doneButton).performClick()

        waitFor("the refused tick") { logged("POST /courses/1/checklists/4 404") }
        waitFor("the item back in the open list") { row(pending, R.id.title, "Set up your laptop") != null }
        assertNull(row(checkIn.findViewById(R.id.checkListRecyclerViewCompleted), R.id.title, "Set up your laptop"))
    }

    @Test
    fun `uses the checklist widget`() {
        logInWithCourse()
        graph.userPrefs.setWidgetChecklistItems(result<Response<ChecklistResponse>> { graph.checkListService.fetchCheckListItems(1L, it) }.data!!)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(TaltazaAppWidgetProvider::class.java, R.layout.widget_checklist)
        assertEquals("Your checklist", widgets.getViewFor(id).findViewById<TextView>(R.id.widgetTitle).text.toString())

        // The list rows come from the widget's RemoteViewsService.
        val serviceIntent = Intent(app, WidgetService::class.java)
        val factory = Robolectric.buildService(WidgetService::class.java, serviceIntent).create().get().onGetViewFactory(serviceIntent)
        factory.onCreate()
        assertEquals(4, factory.count)
        val first = factory.getViewAt(0).apply(app, FrameLayout(app))
        assertEquals("Send your bank details to HR", first.findViewById<TextView>(R.id.checklistTitle).text.toString())

        // A row tap arrives as the template broadcast filled in with the row's item, which
        // crosses processes as a parcel.
        val parcel = Parcel.obtain().apply { graph.userPrefs.widgetChecklist!!.checklists[0].writeToParcel(this, 0); setDataPosition(0) }
        val item = CheckListItem.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        val toggle = Intent(app, TaltazaAppWidgetProvider::class.java).setAction("checklistToggle").putExtra("CHECKLIST_ITEM", item)
        app.sendBroadcast(toggle)
        waitFor("the tick to reach the backend") { logged("POST /courses/1/checklists/1 200") }
        assertEquals(listOf(1L), ticks())
        factory.onDataSetChanged()
        val ticked = factory.getViewAt(0).apply(app, FrameLayout(app)).findViewById<TextView>(R.id.checklistTitle)
        assertTrue(ticked.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG != 0)

        // Tapping the widget opens the home screen.
        widgets.getViewFor(id).findViewById<View>(R.id.widgetRoot).performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("checklistRefresh", false))
    }

    @Test
    fun `manages preferences`() {
        logInWithCourse()
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.buttonManagePreference).performClick()
        val prefs = Robolectric.buildActivity(ManagePreferencesActivity::class.java, started(settings)).setup().get()
        val toggle = prefs.findViewById<SwitchCompat>(R.id.toggleChecklist)

        toggle.performClick()

        waitFor("the saved preference") { logged("POST /user_preferences 200") }
        waitFor("the stored preference") { graph.userPrefs.managePreferences?.showCompletedChecklistItems == toggle.isChecked }
        assertEquals(toggle.isChecked, learner["_show_completed"])
    }

    @Test
    fun `shows the tutorials`() {
        logInWithCourse()
        val main = openHome().get()
        val open = started(main)
        assertEquals(TutorialActivity::class.java.name, open.component?.className)

        val controller = Robolectric.buildActivity(TutorialActivity::class.java, open).setup()
        val pager = controller.get().findViewById<ViewPager>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.count)
        waitFor("the first page") { pager.findViewById<TextView>(R.id.cardTitle)?.text == "Welcome, Lena!" }
        // A rotation keeps the slides.
        controller.recreate()
        waitFor("the first page again") { controller.get().findViewById<ViewPager>(R.id.viewPager).findViewById<TextView>(R.id.cardTitle)?.text == "Welcome, Lena!" }
        controller.get().findViewById<View>(R.id.closeButtonTutorial).performClick()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop()
        assertTrue(graph.userPrefs.hasUserSeenTutorial(TutorialType.Introduction))

        // The messaging tab shows its own tutorial once and tells the backend.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        waitFor("the messages tutorial") { logged("POST /chat/messages/tutorial_seen 200") }
        assertEquals(TutorialActivity::class.java.name, started(main).component?.className)
        assertTrue(graph.userPrefs.hasUserSeenTutorial(TutorialType.Messages))
    }

    @Test
    fun `logs out`() {
        logInWithCourse()
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()

        settings.findViewById<View>(R.id.buttonLogout).performClick()

        waitFor("the login screen") { shadowOf(app).peekNextStartedActivity() != null }
        val start = shadowOf(app).nextStartedActivity
        assertEquals(StartActivity::class.java.name, start.component?.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(graph.userPrefs.authentication)
        assertNull(graph.userPrefs.course)
        waitFor("the logout") { logged("DELETE /account/logout 200") }
        assertTrue(logged("DELETE /account/gcm_token 200"))
        assertTrue(backend.sessions.isEmpty())
    }
}
