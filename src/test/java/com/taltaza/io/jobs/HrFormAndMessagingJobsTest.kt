package com.taltaza.io.jobs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.models.Course
import com.taltaza.io.models.Response
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.UserConversationsResponse
import com.taltaza.io.views.activities.ConversationActivity
import com.taltaza.io.views.activities.ConversationGroupDetailsActivity
import com.taltaza.io.views.activities.CreateConversationActivity
import com.taltaza.io.views.activities.EditConversationActivity
import com.taltaza.io.views.activities.HrFormActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.fragments.MessagingFragment
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HrFormAndMessagingJobsTest : AppTest() {

    @org.junit.Before fun dbgOn() { org.robolectric.shadows.ShadowLog.stream = System.out }
    @org.junit.After fun dbg() { println("REQUESTS\n" + backend.requestLog.joinToString("\n")) }

    /** Logs in, selects the user's course and keeps the profile, as StartActivity and MainActivity do. */
    private fun signIn() {
        logIn()
        val courses = result<Response<List<Course>>> { graph.courseService.fetch(it) }
        graph.courseService.select(courses.data!!.first())
        val user = result<Response<User>> { graph.userService.fetchUserdata(graph.userPrefs.course!!.id, it) }
        graph.userService.select(user.data!!)
    }

    private fun conversation(id: Long): Conversation =
        result<Response<UserConversationsResponse>> { graph.messagingService.getConversations(it) }
            .data!!.conversations.first { it.id == id }

    /** Every text shown in [view] and below it. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> if (view.visibility == View.VISIBLE) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
        else -> emptyList()
    }

    private fun dbgList(name: String, l: RecyclerView) = println("DBG $name items=${l.adapter?.itemCount} children=${l.childCount} w=${l.width} h=${l.height} vis=${l.isShown} lm=${l.layoutManager} req=${l.isLayoutRequested} attached=${l.isAttachedToWindow}")

    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    private fun conversations() = backend.list("conversations")

    /** Searches a colleague by name and ticks them, as the user does in the colleague list. */
    private fun pick(create: CreateConversationActivity, name: String) {
        create.findViewById<EditText>(R.id.search).setText(name.substringBefore(' '))
        val users = create.findViewById<RecyclerView>(R.id.userList)
        waitFor(name) { users.childCount == 1 && name in texts(users) }
        row(users, name).findViewById<CheckBox>(R.id.checkButtonView).performClick()
    }

    /** Another user sends a message through the backend, as their own app would. */
    private fun sendAs(email: String, password: String, to: Long, text: String) {
        val http = OkHttpClient()
        val token = http.newCall(Request.Builder().url(backend.baseUrl + "connect/token").post(FormBody.Builder()
            .add("grant_type", "password").add("username", email).add("password", password).add("scope", "offline_access").build()).build())
            .execute().use { JSONObject(it.body()!!.string()).getString("access_token") }
        val json = """{"message_to":"user","message":{"to":$to,"body":"$text"}}"""
        http.newCall(Request.Builder().url(backend.baseUrl + "chat/conversations").header("Authorization", "Bearer $token")
            .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().use { assertEquals(200, it.code()) }
    }

    @Test
    fun `fills in the HR form`() {
        signIn()
        val form = Robolectric.buildActivity(HrFormActivity::class.java).setup().get()
        val pager = form.findViewById<ViewPager>(R.id.viewPager)
        fun page() = ((pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, pager.currentItem) as Fragment).view
        waitFor("the form") { (pager.adapter?.count ?: 0) > 0 && page() != null }
        assertTrue("Personal details" in texts(page()!!))
        form.findViewById<View>(R.id.arrowNext).performClick()
        waitFor("the first question") { page()?.let { "Preferred name *" in texts(it) } == true }
        page()!!.findViewById<EditText>(R.id.answerText).setText("Lenny")
        form.findViewById<View>(R.id.arrowNext).performClick()
        waitFor("the next question") { page()?.let { "Date of birth *" in texts(it) } == true }
        form.findViewById<View>(R.id.buttonCloseForm).performClick()
        waitFor("the category to be saved") { backend.requestLog.any { it.startsWith("PUT /form/save/1 200") } }
        @Suppress("UNCHECKED_CAST")
        val saved = (backend.list("users").first { it["email"] == LEARNER }["_hr_answers"] as Map<String, Map<String, Any?>>)["2"]
        assertEquals("Lenny", saved?.get("text_answer"))
        assertTrue(form.isFinishing)
    }

    @Test
    fun `archives and restores a conversation`() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        waitFor("the tabs") { (pager.adapter?.count ?: 0) > 0 }
        pager.currentItem = pager.adapter!!.count - 1
        waitFor("the messaging tab") { main.supportFragmentManager.fragments.any { it is MessagingFragment && it.view != null } }
        val fragment = main.supportFragmentManager.fragments.first { it is MessagingFragment }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.conversationsList)
        waitFor("the conversations") { list.childCount >= 2 }
        row(list, "Bo Buddy").performLongClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.archiveConversationButton).visibility)
        main.findViewById<View>(R.id.archiveConversationButton).performClick()
        waitFor("the archived list") { list.childCount == 1 }
        assertTrue(1L in (conversations().first { it["id"] == 501L }["_archived"] as List<*>))
        val search = fragment.requireView().findViewById<EditText>(R.id.search)
        search.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, search.width - 1f, 1f, 0))
        waitFor("the archived conversation") { list.childCount == 1 && "Bo Buddy" in texts(list) }
        row(list, "Bo Buddy").performLongClick()
        main.findViewById<View>(R.id.restoreConversationButton).performClick()
        waitFor("the restore") { backend.requestLog.any { it.startsWith("PUT /chat/conversations/501/archive?value=false 200") } }
        assertTrue((conversations().first { it["id"] == 501L }["_archived"] as List<*>).isEmpty())
    }

    @Test
    fun `starts a one-to-one conversation`() {
        signIn()
        val create = Robolectric.buildActivity(CreateConversationActivity::class.java).setup().get()
        val users = create.findViewById<RecyclerView>(R.id.userList)
        waitFor("the colleagues") { users.childCount > 0 && backend.requestLog.any { it.startsWith("GET /chat/conversations 200") } }
        pick(create, "Mia Mentor")
        create.findViewById<View>(R.id.nextStepButton).performClick()
        val intent = shadowOf(create).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(ConversationActivity.ARG_NEW_CONVERSATION, false))
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
        chat.findViewById<EditText>(R.id.messageEditText).setText("Hello Mia")
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        val messages = chat.findViewById<RecyclerView>(R.id.messages)
        waitFor("the message") { "Hello Mia" in texts(messages) }
        val created = conversations().first { it["members"] == listOf(1L, 6L) }
        assertEquals("Hello Mia", (created["messages"] as List<Map<*, *>>).single()["text"])
    }

    @Test
    fun `creates a group conversation`() {
        signIn()
        val create = Robolectric.buildActivity(CreateConversationActivity::class.java).setup().get()
        val users = create.findViewById<RecyclerView>(R.id.userList)
        waitFor("the colleagues") { users.childCount > 0 }
        pick(create, "Bo Buddy")
        pick(create, "Mia Mentor")
        create.findViewById<View>(R.id.nextStepButton).performClick()
        waitFor("the group settings") { create.findViewById<EditText>(R.id.groupNameEditText) != null }
        create.findViewById<EditText>(R.id.groupNameEditText).setText("Lunch club")
        create.findViewById<View>(R.id.nextStepButton).performClick()
        waitFor("the new group") { shadowOf(create).peekNextStartedActivity() != null }
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
        assertEquals("Lunch club", chat.title)
        val group = conversations().first { it["name"] == "Lunch club" }
        assertEquals(listOf(1L, 5L, 6L), group["members"])
        assertEquals(1L, group["admin"])
    }

    @Test
    fun `sends and receives messages`() {
        signIn()
        val chat = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra(ConversationActivity.ARG_CONVERSATION, conversation(501))).setup().get()
        val messages = chat.findViewById<RecyclerView>(R.id.messages)
        waitFor("the thread") { "Thanks Bo!" in texts(messages) }
        assertEquals("Bo Buddy", chat.title)
        chat.findViewById<EditText>(R.id.messageEditText).setText("See you at nine")
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        waitFor("my message") { "See you at nine" in texts(messages) }
        assertTrue(backend.requestLog.any { it.startsWith("POST /chat/conversations 200 (bearer)") })
        sendAs("buddy@taltaza.test", "Buddy#2024", 1, "Great, see you!")
        waitFor("Bo's answer") { "Great, see you!" in texts(messages) }
    }

    @Test
    fun `edits a group`() {
        signIn()
        conversations().first { it["id"] == 502L }["admin"] = 1L
        val details = Robolectric.buildActivity(ConversationGroupDetailsActivity::class.java,
            Intent().putExtra(ConversationGroupDetailsActivity.ARG_CONVERSATION, conversation(502))).setup().get()
        assertTrue("Sales newcomers" in texts(details.window.decorView))
        shadowOf(details).clickMenuItem(R.id.menu_item_profile)
        val intent = shadowOf(details).nextStartedActivity
        assertEquals(EditConversationActivity::class.java.name, intent.component?.className)
        val edit = Robolectric.buildActivity(EditConversationActivity::class.java, intent).setup().get()
        waitFor("the members") { edit.findViewById<RecyclerView>(R.id.selectedUsersRecyclerView).adapter?.itemCount == 4 }
        edit.findViewById<EditText>(R.id.groupNameEditText).setText("Sales team")
        edit.findViewById<View>(R.id.saveButton).performClick()
        waitFor("the save") { edit.isFinishing }
        assertEquals("Sales team", conversations().first { it["id"] == 502L }["name"])
        assertTrue(backend.requestLog.any { it.startsWith("PUT /chat/groups/502 200") })
    }
}
