package com.taltaza.io.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.taltaza.io.views.activities.NewHireProfileActivity
import com.taltaza.io.views.activities.NewHiresFiltersActivity
import com.taltaza.io.views.activities.NewHiresSortByActivity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.NewHiresListActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.fragments.ManagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ManagerJobsTest : AppTest() {

    /** Logs the manager in as LoginFragment does, then follows StartActivity to the manager home. */
    private fun managerHome(): MainActivity {
        logIn(MANAGER, MANAGER_PASSWORD)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.startMainActivity(true)
        var next: Intent? = null
        waitFor("the home screen") { shadowOf(start).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the manager tiles") { managerView(main)?.findViewById<View>(R.id.newHireListButton) != null }
        return main
    }

    private fun managerView(a: FragmentActivity): View? =
        a.supportFragmentManager.fragments.filterIsInstance<ManagerFragment>().firstOrNull()?.view

    /** Clicks [id] on [a]'s manager home and returns the intent it started. */
    private fun open(a: MainActivity, id: Int): Intent {
        managerView(a)!!.findViewById<View>(id).performClick()
        return shadowOf(a).nextStartedActivity
    }

    /** Lays [rv] out on a phone-sized area and returns the texts of view [id] in its rows. */
    private fun rowTexts(rv: RecyclerView, id: Int): List<String> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun row(rv: RecyclerView, id: Int, text: String): View {
        rowTexts(rv, id)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(id)?.text?.toString()?.contains(text) == true }
    }

    private fun <T : Activity> start(intent: Intent, type: Class<T>): T = launch(intent, type).get()

    private fun <T : Activity> launch(intent: Intent, type: Class<T>): ActivityController<T> {
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Sets a value of the manager's organization in the backend, before the app reads it. */
    private fun organization(key: String, value: Any?) {
        backend.find("organizations", 1)!![key] = value
    }

    private fun newHiresList(): ActivityController<NewHiresListActivity> {
        val controller = launch(open(managerHome(), R.id.newHireListButton), NewHiresListActivity::class.java)
        val list = controller.get()
        waitFor("the new hires") { list.findViewById<TextView>(R.id.labelAssignedToMeCounter).text == "1" && rowTexts(list.findViewById(R.id.newHiresList), R.id.newHireName).size == 2 }
        return controller
    }

    @Test
    fun `J43 manager home opens the toolkit`() {
        val home = managerHome()

        assertEquals(NewHiresListActivity::class.java.name, open(home, R.id.newHireListButton).component?.className)
        assertTrue(backend.requestLog.any { it.startsWith("POST /set_organization?id=1 200") })
    }

    @Test
    fun `J44 lists, searches and filters new hires`() {
        organization("manager_toolkit_version", 1)
        backend.find("users", 3)!!["first_day"] = backend.now()
        val controller = newHiresList()
        val list = controller.get()
        val confirmed = list.findViewById<RecyclerView>(R.id.newHiresList)

        assertEquals(listOf("Lena Learner", "Tina Twofactor"), rowTexts(confirmed, R.id.newHireName).sorted())
        assertEquals("2", list.findViewById<TextView>(R.id.labelYourNewHireCounter).text.toString())
        assertEquals(listOf("Piet Pending"), rowTexts(list.findViewById(R.id.newHiresPendingForInvitationList), R.id.newHireName))

        list.findViewById<EditText>(R.id.searchEditText).setText("lena")
        waitFor("the search") { rowTexts(confirmed, R.id.newHireName) == listOf("Lena Learner") }
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/newhires/confirmed?search=lena 200") })
        list.findViewById<EditText>(R.id.searchEditText).setText("")
        waitFor("the whole list") { rowTexts(confirmed, R.id.newHireName).size == 2 }

        list.findViewById<View>(R.id.filterSettingsBtn).performClick()
        val filters = start(shadowOf(list).nextStartedActivity, NewHiresFiltersActivity::class.java)
        row(filters.findViewById(R.id.startDateOptions), R.id.option, "Today").performClick()
        filters.findViewById<View>(R.id.sortByCard).performClick()
        val sortIntent = shadowOf(filters).nextStartedActivityForResult
        val sort = start(sortIntent.intent, NewHiresSortByActivity::class.java)
        sort.findViewById<View>(R.id.highPerformanceCard).performClick()
        shadowOf(filters).receiveResult(sortIntent.intent, shadowOf(sort).resultCode, shadowOf(sort).resultIntent)
        assertEquals(filters.getString(R.string.high_performance), filters.findViewById<TextView>(R.id.selectedSortBy).text.toString())
        filters.findViewById<View>(R.id.apply).performClick()
        assertTrue(filters.isFinishing)

        controller.pause().resume()
        assertEquals(listOf("Tina Twofactor"), rowTexts(confirmed, R.id.newHireName))
        assertEquals("1", list.findViewById<TextView>(R.id.labelYourNewHireCounter).text.toString())
    }

    @Test
    fun `J45 shows a new hire's profile and progress`() {
        val list = newHiresList().get()
        row(list.findViewById(R.id.newHiresList), R.id.newHireName, "Lena").findViewById<View>(R.id.newHireProfile).performClick()
        val profile = start(shadowOf(list).nextStartedActivity, NewHireProfileActivity::class.java)

        waitFor("the profile") { profile.findViewById<TextView>(R.id.userName).text.toString() == "Lena Learner" }
        assertTrue(backend.requestLog.any { it.startsWith("GET /manager/newhires/1 200") })
        val tabs = profile.findViewById<TabLayout>(R.id.newHireTabs)
        assertEquals(listOf(R.string.profile_title, R.string.new_hire_checklist, R.string.new_hire_progress, R.string.title_likert).map { profile.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
