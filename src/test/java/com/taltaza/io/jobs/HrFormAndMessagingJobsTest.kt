/*
 * Drives the app's HR form and messaging screens under Robolectric against a test backend. The
 * tests edit that backend's stored records directly and check its request log afterwards. Each
 * test first calls signIn, so a course and a user profile are selected before any activity is
 * built. The helpers texts and row find views by the text they show. sendAs posts as another user
 * over plain HTTP, so live updates reach the open screens as they would from another device.
 */
package com.taltaza.io.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.data.repository.HrFormRepositoryImpl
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
import java.io.File
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow

class HrFormAndMessagingJobsTest : AppTest() {

    /** Logs in, selects the user's course and keeps the profile, as StartActivity and MainActivity do. */
    private fun signIn() {
        logIn()
        // The first course returned is used; the !! fails the test at once if the response carries
        // no data.
        val courses = result<Response<List<Course>>> { graph.courseService.fetch(it) }
        graph.courseService.select(courses.data!!.first())
        // The profile fetch reads the course id stored by the select call above, so these two
        // calls must stay in this order.
        val user = result<Response<User>> { graph.userService.fetchUserdata(graph.userPrefs.course!!.id, it) }
        graph.userService.select(user.data!!)
    }

    /**
     * Fetches the current conversation list through the app's own service and picks one by id;
     * first throws, and so fails the test, if no conversation has that id.
     */
    private fun conversation(id: Long): Conversation =
        result<Response<UserConversationsResponse>> { graph.messagingService.getConversations(it) }
            .data!!.conversations.first { it.id == id }

    /** Every text shown in [view] and below it. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> if (view.visibility == View.VISIBLE) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
        else -> emptyList()
    }

    /**
     * Scans only the attached children, so the wanted row must already be laid out; returns the
     * first row whose visible texts contain the exact string and throws if there is none.
     */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /**
     * These are the backend's live records, so writing to a returned map changes what the backend
     * serves next.
     */
    private fun conversations() = backend.list("conversations")

    /** Searches a colleague by name and ticks them, as the user does in the colleague list. */
    private fun pick(create: CreateConversationActivity, name: String) {
        // Searches by the first word only, so a name "A B" is searched as "A".
        create.findViewById<EditText>(R.id.search).setText(name.substringBefore(' '))
        val users = create.findViewById<RecyclerView>(R.id.userList)
        // Waits until the filter leaves exactly one row showing the full name, so the click below
        // cannot tick a different colleague.
        waitFor(name) { users.childCount == 1 && name in texts(users) }
        // Ticks without clearing earlier picks, so calling pick repeatedly builds a group.
        row(users, name).findViewById<CheckBox>(R.id.checkButtonView).performClick()
    }

    /** Another user sends a message through the backend, as their own app would. */
    private fun sendAs(email: String, password: String, to: Long, text: String) {
        val http = OkHttpClient()
        // Gets a token with the password grant, reading access_token from the JSON reply; use
        // closes the response.
        val token = http.newCall(Request.Builder().url(backend.baseUrl + "connect/token").post(FormBody.Builder()
            .add("grant_type", "password").add("username", email).add("password", password).add("scope", "offline_access").build()).build())
            .execute().use { JSONObject(it.body()!!.string()).getString("access_token") }
        // message_to "user" addresses the message to the user id given in to.
        val json = """{"message_to":"user","message":{"to":$to,"body":"$text"}}"""
        // Sent with the other user's bearer token; the assertion fails here on any reply but 200,
        // instead of later as a timeout.
        http.newCall(Request.Builder().url(backend.baseUrl + "chat/conversations").header("Authorization", "Bearer $token")
            .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().use { assertEquals(200, it.code()) }
    }

    @Test
    fun `fills in the HR form`() {
        signIn()
        // The date, number, phone, e-mail and IBAN questions were answered before; the T-shirt size was M.
        backend.list("users").first { it["email"] == LEARNER }["_hr_answers"] = mutableMapOf<String, Any?>(
            "3" to mutableMapOf<String, Any?>("text_answer" to "1990-02-01T00:00:00.000Z"), "4" to mutableMapOf<String, Any?>("text_answer" to "42"),
            "5" to mutableMapOf<String, Any?>("text_answer" to "0612345678"), "6" to mutableMapOf<String, Any?>("text_answer" to "lena@example.com"),
            "7" to mutableMapOf<String, Any?>("text_answer" to "NL91ABNA0417164300"), "8" to mutableMapOf<String, Any?>("multiple_choice_answer" to listOf(82L)))
        val form = Robolectric.buildActivity(HrFormActivity::class.java).setup().get()
        val pager = form.findViewById<ViewPager>(R.id.viewPager)
        // instantiateItem returns the fragment already held for the current position; its view is
        // null until that fragment is created, hence the null checks in the waits.
        fun page() = ((pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, pager.currentItem) as Fragment).view
        waitFor("the form") { (pager.adapter?.count ?: 0) > 0 && page() != null }
        // The first page is the category's introduction, before any question.
        assertTrue("Personal details" in texts(page()!!))
        form.findViewById<View>(R.id.arrowNext).performClick()
        waitFor("the first question") { page()?.let { "Preferred name *" in texts(it) } == true }
        page()!!.findViewById<EditText>(R.id.answerText).setText("Lenny")
        // The typed name is kept by the form and later saved under key 2.
        form.findViewById<View>(R.id.arrowNext).performClick()
        waitFor("the next question") { page()?.let { "Date of birth *" in texts(it) } == true }
        // Steps forward one page at a time, waiting for each page to settle; if the T-shirt
        // question never appears, the loop keeps clicking until a wait fails.
        while ("T-shirt size" !in texts(page()!!)) {
            val current = pager.currentItem
            form.findViewById<View>(R.id.arrowNext).performClick()
            waitFor("the page after $current") { pager.currentItem == current + 1 && page() != null }
        }
        // The dropdown opens its list on a touch and takes the option tapped in it.
        val field = page()!!.findViewById<AutoCompleteTextView>(R.id.answerText)
        // "M" is the answer seeded above as option 82 under key 8.
        assertEquals("M", field.text.toString())
        // An empty text drops the filter, so the adapter lists all three options.
        field.setText("")
        waitFor("every option") { field.adapter.count == 3 }
        // A press at (1, 1), inside the field, opens the popup.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(field.isPopupShowing)
        val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        // Position 2 is the third option; getView builds its row so its label can be checked.
        val option = list.adapter.getView(2, null, list)
        assertEquals("L", (option as TextView).text.toString())
        // Position and id are both 2, the row built above.
        list.performItemClick(option, 2, 2)
        assertEquals("L", field.text.toString())
        form.findViewById<View>(R.id.arrowNext).performClick()
        waitFor("the multiple-choice question") { page()?.let { "Which tools have you used?" in texts(it) } == true }
        val options = page()!!.findViewById<RecyclerView>(R.id.questionOptions)
        waitFor("the options") { options.childCount == 3 && options.height > 0 }
        assertEquals(listOf("Salesforce", "HubSpot", "Excel"), texts(options))
        // Closing the form saves the current category, seen as a PUT to /form/save/1.
        form.findViewById<View>(R.id.buttonCloseForm).performClick()
        waitFor("the category to be saved") { backend.requestLog.any { it.startsWith("PUT /form/save/1 200") } }
        @Suppress("UNCHECKED_CAST")
        val saved = backend.list("users").first { it["email"] == LEARNER }["_hr_answers"] as Map<String, Map<String, Any?>>
        assertEquals("Lenny", saved["2"]?.get("text_answer"))
        // Key 8 now holds 83 instead of the seeded 82: the option picked at position 2.
        assertEquals(listOf(83L), saved["8"]?.get("multiple_choice_answer"))
        waitFor("the form to close") { form.isFinishing }
    }

    @Test
    fun `submits the completed HR form`() {
        signIn()
        // Builds an answer map in the shape the backend stores under _hr_answers.
        fun text(value: String) = mutableMapOf<String, Any?>("text_answer" to value)
        fun choice(id: Long) = mutableMapOf<String, Any?>("multiple_choice_answer" to listOf(id))
        backend.list("users").first { it["email"] == LEARNER }["_hr_answers"] = mutableMapOf<String, Any?>(
            "2" to text("Lenny"), "3" to text("01-02-1990"), "4" to text("42"), "5" to text("0612345678"), "6" to text("lena@example.com"),
            "7" to text("NL91ABNA0417164300"), "8" to choice(82), "9" to choice(93), "15" to choice(152), "13" to text("Bo"), "14" to text("0612345679"),
            "10" to mutableMapOf<String, Any?>("image_url" to backend.baseUrl + "images/badge.png"),
            "11" to mutableMapOf<String, Any?>("file_url" to backend.baseUrl + "images/contract.pdf", "file_name" to "contract.pdf", "file_size" to "12"))
        // The check-in tile loads the form into the cache before it opens a category.
        var cached = false
        // Loads the form with the answers seeded above; cached turns true once every group
        // question under question 12 has an answer.
        val loading = HrFormRepositoryImpl(app, graph.userService).getHrForm(1).subscribe { c ->
            cached = c.flatMap { it.questions.orEmpty() }.firstOrNull { it.id == 12L }?.groupQuestions?.all { it.answer != null } == true
        }
        waitFor("the cached form") { cached }
        // Ends the subscription, so it is not left running while the activity works.
        loading.dispose()
        // ARG_OPEN_CATEGORY 2 opens the form at its second category, whose first page shows
        // "Documents".
        val form = Robolectric.buildActivity(HrFormActivity::class.java, Intent().putExtra(HrFormActivity.ARG_OPEN_CATEGORY, 2L)).setup().get()
        val pager = form.findViewById<ViewPager>(R.id.viewPager)
        fun page() = ((pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, pager.currentItem) as Fragment).view
        waitFor("the second category") { (pager.adapter?.count ?: 0) > 0 && page()?.let { "Documents" in texts(it) } == true }
        // Walks to the last page, which holds the submit button.
        while (pager.currentItem < pager.adapter!!.count - 1) {
            val current = pager.currentItem
            form.findViewById<View>(R.id.arrowNext).performClick()
            waitFor("the page after $current") { pager.currentItem == current + 1 && page() != null }
        }
        // The backend's own title, or the default one when the form was ready before the title was read.
        waitFor("the submit page") { texts(page()!!).any { it == "All done?" || it == app.getString(R.string.hr_form_end_header) } }
        // A post the backend refuses leaves the form open, to be sent again.
        val learner = backend.list("users").first { it["email"] == LEARNER }
        // Keeps the learner's courses so they can be put back; with an empty list the backend
        // answers the post with 404.
        val courses = learner["_courses"]
        learner["_courses"] = mutableListOf<Long>()
        page()!!.findViewById<View>(R.id.submitButton).performClick()
        // Waits for the refused post and for the loader to go away, so the assertion below runs
        // after the failure has been handled.
        waitFor("the refused post") { backend.requestLog.any { it.startsWith("POST /form 404") } && form.findViewById<View>(R.id.lottieLoaderHrForm).visibility != View.VISIBLE }
        assertTrue(!form.isFinishing)
        // With the courses back, the same submit is accepted.
        learner["_courses"] = courses
        page()!!.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the form to be sent") { form.isFinishing }
        // The accepted post carries the bearer token.
        assertTrue(backend.requestLog.any { it.startsWith("POST /form 200 (bearer)") })
    }

    @Test
    fun `archives, restores and deletes conversations`() {
        signIn()
        // Makes user 1, the signed-in learner, admin of group 502, so the group can be deleted
        // later.
        conversations().first { it["id"] == 502L }["admin"] = 1L
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tablayout)
        waitFor("the tabs") { tabs.tabCount > 0 }
        // The messaging tab is the last one.
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        waitFor("the messaging tab") { main.supportFragmentManager.fragments.any { it is MessagingFragment && it.view != null } }
        val fragment = main.supportFragmentManager.fragments.first { it is MessagingFragment }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.conversationsList)
        waitFor("the conversations") { list.childCount >= 2 }
        row(list, "Bo Buddy").performLongClick()
        // A long press selects the one-to-one conversation, and for it the delete-group action
        // stays hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.deleteGroupButton).visibility)
        main.findViewById<View>(R.id.archiveConversationButton).performClick()
        // Once archived, the conversation leaves the main list and only the group is left.
        waitFor("the archived list") { list.childCount == 1 }
        // The backend records archiving per user, adding user 1 to the _archived list.
        assertTrue(1L in (conversations().first { it["id"] == 501L }["_archived"] as List<*>))
        val search = fragment.requireView().findViewById<EditText>(R.id.search)
        // A release at x = width - 1, the right edge of the search field, switches the list to
        // archived conversations.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.width - 1f, 1f, 0))
        waitFor("the archived conversation") { list.childCount == 1 && "Bo Buddy" in texts(list) }
        row(list, "Bo Buddy").performLongClick()
        main.findViewById<View>(R.id.restoreConversationButton).performClick()
        // Restoring is an archive call with value=false.
        waitFor("the restore") { backend.requestLog.any { it.startsWith("PUT /chat/conversations/501/archive?value=false 200") } }
        assertTrue((conversations().first { it["id"] == 501L }["_archived"] as List<*>).isEmpty())
        // Leaving the archived view shows both conversations again.
        fragment.requireView().findViewById<View>(R.id.archivedConversationsCancelButton).performClick()
        waitFor("both conversations") { list.childCount == 2 }
        row(list, "Sales newcomers").performLongClick()
        main.findViewById<View>(R.id.deleteGroupButton).performClick()
        // Deleting marks the group removed in its record.
        waitFor("the group to be deleted") { conversations().first { it["id"] == 502L }["removed"] == true }
    }

    @Test
    fun `starts a one-to-one conversation`() {
        signIn()
        val create = Robolectric.buildActivity(CreateConversationActivity::class.java).setup().get()
        val users = create.findViewById<RecyclerView>(R.id.userList)
        // Waits for the colleagues and for the conversation list request.
        waitFor("the colleagues") { users.childCount > 0 && backend.requestLog.any { it.startsWith("GET /chat/conversations 200") } }
        pick(create, "Mia Mentor")
        create.findViewById<View>(R.id.nextStepButton).performClick()
        // The next step only starts ConversationActivity; ARG_NEW_CONVERSATION tells it that no
        // conversation exists yet.
        val intent = shadowOf(create).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(ConversationActivity.ARG_NEW_CONVERSATION, false))
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
        chat.findViewById<EditText>(R.id.messageEditText).setText("Hello Mia")
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        val messages = chat.findViewById<RecyclerView>(R.id.messages)
        waitFor("the message") { "Hello Mia" in texts(messages) }
        // The first message creates the conversation between user 1 and the picked colleague, with
        // members [1, 6].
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
        // The second step shows the group settings with the name field.
        waitFor("the group settings") { create.findViewById<EditText>(R.id.groupNameEditText) != null }
        create.findViewById<EditText>(R.id.groupNameEditText).setText("Lunch club")
        create.findViewById<View>(R.id.nextStepButton).performClick()
        // The group is created on the backend before the chat activity starts.
        waitFor("the new group") { shadowOf(create).peekNextStartedActivity() != null }
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
        assertEquals("Lunch club", chat.title)
        val group = conversations().first { it["name"] == "Lunch club" }
        // Members are the creator and both picks, in id order, and the creator is admin.
        assertEquals(listOf(1L, 5L, 6L), group["members"])
        assertEquals(1L, group["admin"])
    }

    @Test
    fun `a conversation that arrives live is found by a search`() {
        signIn()
        // A picture address with a query is asked for as it is.
        backend.find("users", 5)!!["image_url"] = backend.baseUrl + "images/bo.png?size=small&sig=a%2Fb"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tablayout)
        waitFor("the tabs") { tabs.tabCount > 0 }
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        waitFor("the messaging tab") { main.supportFragmentManager.fragments.any { it is MessagingFragment && it.view != null } }
        val fragment = main.supportFragmentManager.fragments.first { it is MessagingFragment }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.conversationsList)
        waitFor("the conversations") { list.childCount == 2 }
        // The log line shows the picture address with its query unchanged, including the encoded
        // %2F.
        waitFor("Bo's picture") { backend.requestLog.any { it.startsWith("GET /images/bo.png?size=small&sig=a%2Fb 200") } }
        // The live channel must be subscribed before the message is sent, or the update would not
        // arrive.
        waitFor("the live channel") { backend.requestLog.any { it.startsWith("POST /pusher/subscribe 200") } }

        // Another user writes to user 1, which creates a third conversation.
        sendAs("mentor@taltaza.test", "Mentor#2024", 1, "Welcome aboard!")
        // itemCount, not childCount, as the new row may not be laid out yet.
        waitFor("Mia's conversation") { list.adapter!!.itemCount == 3 }
        fragment.requireView().findViewById<EditText>(R.id.search).setText("Mia")
        // The search narrows the list to the new conversation only.
        waitFor("the search") { list.adapter!!.itemCount == 1 }
    }

    @Test
    fun `sends and receives messages`() {
        signIn()
        // Bo's first message came a month ago: it shows its date, not a time of today.
        val monthAgo = DateTime.now().minusMonths(1)
        (conversations().first { it["id"] == 501L }["messages"] as List<MutableMap<String, Any?>>)[0]["timestamp"] =
            monthAgo.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val chat = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra(ConversationActivity.ARG_CONVERSATION, conversation(501))).setup().get()
        val messages = chat.findViewById<RecyclerView>(R.id.messages)
        waitFor("the thread") { "Thanks Bo!" in texts(messages) }
        // The thread shows the date in local time as dd-MM-yy, since the message is not from
        // today.
        assertTrue(monthAgo.toString("dd-MM-yy") in texts(messages))
        assertEquals("Bo Buddy", chat.title)
        chat.findViewById<EditText>(R.id.messageEditText).setText("See you at nine")
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        waitFor("my message") { "See you at nine" in texts(messages) }
        // Sending posts to /chat/conversations with the bearer token.
        assertTrue(backend.requestLog.any { it.startsWith("POST /chat/conversations 200 (bearer)") })
        // Subscribed before the reply is sent, so the reply reaches this thread live.
        waitFor("the live channel") { backend.requestLog.any { it.startsWith("POST /pusher/subscribe 200") } }
        sendAs("buddy@taltaza.test", "Buddy#2024", 1, "Great, see you!")
        waitFor("Bo's answer") { "Great, see you!" in texts(messages) }
    }

    @Test
    fun `sends a file`() {
        signIn()
        // Granting storage and camera up front lets the file picker start without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val chat = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra(ConversationActivity.ARG_CONVERSATION, conversation(501))).setup().get()
        chat.findViewById<View>(R.id.selectFileButton).performClick()
        // Starts the document picker for a result.
        chat.findViewById<View>(R.id.sendFileButton).performClick()
        // A minimal PDF file in the cache directory stands for the chosen document.
        val pdf = File(app.cacheDir, "contract.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        // Returns the file path under SELECTED_DOCS to the activity that started the picker.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("SELECTED_DOCS", arrayListOf(pdf.path)))
        // The chosen file is shown by name before sending.
        assertEquals("contract.pdf", chat.findViewById<TextView>(R.id.fileNamePreview).text.toString())
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        waitFor("the file in the thread") { "contract.pdf" in texts(chat.findViewById(R.id.messages)) }
        val sent = (conversations().first { it["id"] == 501L }["messages"] as List<Map<*, *>>).last()
        // The last stored message carries the PDF MIME type.
        assertEquals("application/pdf", sent["mime"])
    }

    @Test
    fun `opens a conversation from a push`() {
        signIn()
        // Only the id is passed, so the activity loads the conversation itself and takes the
        // group's name as its title.
        val chat = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra(ConversationActivity.ARG_CONVERSATION_ID, 502L)).setup().get()
        waitFor("the group thread") { "Welcome to the team, everyone." in texts(chat.findViewById(R.id.messages)) }
        assertEquals("Sales newcomers", chat.title)
    }

    @Test
    fun `edits a group`() {
        signIn()
        // The signed-in user must be admin for the edit menu item to open the editor.
        conversations().first { it["id"] == 502L }["admin"] = 1L
        val chat = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra(ConversationActivity.ARG_CONVERSATION, conversation(502))).setup().get()
        // Tapping the picture opens the group details.
        chat.findViewById<View>(R.id.conversationImage).performClick()
        val details = Robolectric.buildActivity(ConversationGroupDetailsActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        assertTrue("Sales newcomers" in texts(details.window.decorView))
        shadowOf(details).clickMenuItem(R.id.menu_item_profile)
        val intent = shadowOf(details).nextStartedActivity
        assertEquals(EditConversationActivity::class.java.name, intent.component?.className)
        val edit = Robolectric.buildActivity(EditConversationActivity::class.java, intent).setup().get()
        // Waits until all four members are loaded before the name is changed.
        waitFor("the members") { edit.findViewById<RecyclerView>(R.id.selectedUsersRecyclerView).adapter?.itemCount == 4 }
        edit.findViewById<EditText>(R.id.groupNameEditText).setText("Sales team")
        edit.findViewById<View>(R.id.saveButton).performClick()
        waitFor("the save") { edit.isFinishing }
        assertEquals("Sales team", conversations().first { it["id"] == 502L }["name"])
        // The change is saved with a PUT to the group's own address.
        assertTrue(backend.requestLog.any { it.startsWith("PUT /chat/groups/502 200") })
    }
}
