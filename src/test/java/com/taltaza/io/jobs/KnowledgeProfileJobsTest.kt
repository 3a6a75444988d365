/*
 * End-to-end Robolectric tests for the knowledge base, search, profiles, languages, notifications,
 * push messages and the leaderboard, each run against the backend fixture inherited from AppTest.
 * Every test first calls signIn, which leaves a logged-in user, a selected course and loaded user
 * data in the app graph. The test then builds activities itself, because Robolectric records
 * started intents without launching them: startedActivity pops the recorded intent and the test
 * passes it to the next buildActivity. Assertions read either the laid-out view tree through the
 * text, await and tap helpers, or the backend's request log and stored records.
 */
package com.taltaza.io.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import com.taltaza.io.AppLauncher
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.models.InformationCategory
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.User
import com.taltaza.io.services.google.FCMService
import com.taltaza.io.services.notifications.HandleNotificationsService
import com.taltaza.io.services.notifications.NotificationsStatusService
import com.taltaza.io.util.ARG_INFORMATION_CATEGORY
import com.taltaza.io.viewmodel.StartViewModel
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.activities.ConversationActivity
import com.taltaza.io.views.activities.InformationCategoryActivity
import com.taltaza.io.views.activities.InformationCategoryPeopleActivity
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.LanguageSelectorActivity
import com.taltaza.io.views.activities.LeaderBoardActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.NotificationItemActivity
import com.taltaza.io.views.activities.NotificationsActivity
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.activities.ProfileActivity
import com.taltaza.io.views.activities.ProfileEditActivity
import com.taltaza.io.views.activities.ProfileSettingsActivity
import com.taltaza.io.views.activities.SigningsViewActivity
import com.taltaza.io.views.activities.StartActivity
import com.canhub.cropper.CropImageActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Polling goes through waitFor, so asynchronous service callbacks can finish. A helper that finds
 * nothing either throws an AssertionError or returns null, and the test fails on it.
 */
class KnowledgeProfileJobsTest : AppTest() {

    /** Logs in, lets the start screen's view model pick the only course, and loads the profile as home does. */
    private fun signIn(): Long {
        // A failed login stops the test here instead of surfacing later as a null course or user.
        assertNull(logIn().error)
        // The view model is built directly on the app's course service, so no StartActivity is
        // needed.
        val start = StartViewModel(graph.courseService)
        start.checkIfUserHasAChoice()
        // userHasAChoice stays null until the course lookup answers, so polling for non-null waits
        // for that reply.
        waitFor("the course choice") { start.userHasAChoice.value != null }
        // False means there was nothing to choose, so the view model stored the course itself. The
        // userPrefs.course!! below relies on that.
        assertEquals(false, start.userHasAChoice.value)
        val courseId = graph.userPrefs.course!!.id
        // result turns the callback API into a return value. The !! fails the test at once if the
        // fetch returns no data.
        graph.userService.select(result<com.taltaza.io.models.Response<User>> { graph.userService.fetchUserdata(courseId, it) }.data!!)
        return courseId
    }

    /**
     * Walks the tree depth-first, with the parent before its children. The sequence is lazy, so a
     * firstOrNull over it stops at the first match. A view that is not a ViewGroup yields only
     * itself.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    /** Lays out the tree (as a frame would), then finds the shown view whose text holds [text]. */
    private fun View.text(text: String): TextView? {
        // Robolectric draws no frames, so a RecyclerView would have no child rows until it is
        // measured and laid out. Forcing a 1080 by 4000 pixel pass makes its rows exist before the
        // search.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        // Matching is by substring, so "FAQ" also matches any longer label that contains it. Views
        // hidden themselves or under a hidden ancestor are skipped. The first match in tree order
        // wins.
        return all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().contains(text) }
    }

    /** Waits until the tree shows [text]; on a timeout the failure names what it does show. */
    private fun View.await(text: String) {
        try {
            // The label is quoted so the timeout message names the awaited text.
            waitFor("\"$text\"") { text(text) != null }
        } catch (e: java.util.concurrent.TimeoutException) {
            // The rebuilt failure lists every shown text, plus each RecyclerView's item count, row
            // count and height. This tells apart data that never arrived from rows that never laid
            // out.
            throw AssertionError("\"$text\" never showed; shown: " + all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text }.toList() +
                " recyclers: " + all().filterIsInstance<RecyclerView>().map { r -> "${r.resources.getResourceEntryName(r.id)}: ${r.adapter?.itemCount} items, ${r.childCount} rows, ${r.height}px high" }.toList())
        }
    }

    /** Taps the row (the nearest clickable view) that shows [text]. */
    private fun View.tap(text: String) {
        // text already measures and lays out the tree, so rows in recyclers can be found here.
        var view: View? = text(text) ?: throw AssertionError("Nothing shows \"$text\"")
        // The label is usually a child of a clickable row, so the loop climbs parents until one
        // has a click listener. If no ancestor has one, view ends as null and the !! below fails.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * The started activity of the given class, taken from the application's queue of started
     * intents.
     */
    private fun startedActivity(what: Class<*>): Intent {
        var intent: Intent? = null
        waitFor("${what.simpleName} to start") {
            // Each nextStartedActivity call removes one recorded intent and returns null once the
            // queue is empty, which ends the sequence. Intents of other classes met before the
            // match are dropped.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == what.name }
            // The lookup sits inside waitFor because an activity may be started from a callback
            // that has not run yet.
            intent != null
        }
        // Only reached once waitFor has seen a non-null intent.
        return intent!!
    }

    private fun home(): MainActivity {
        // setup runs the activity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The pager gets its adapter only once home has loaded, so later tab and view lookups wait
        // on this.
        waitFor("the home tabs") { main.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        return main
    }

    /**
     * Fetches the course's categories through the app service and returns the first of the given
     * type. It throws if the course has none.
     */
    private fun category(type: InformationCategory.Type, courseId: Long): InformationCategory =
        result<com.taltaza.io.models.Response<List<InformationCategory>>> { graph.infoService.fetchCategories(courseId, it) }.data!!.first { it.type == type }

    @Test
    fun `searches the course`() {
        // Search needs the logged-in course because the query goes to that course's search
        // endpoint.
        signIn()
        val main = home()
        // The search menu item opens a popup window rather than an activity, so the test works on
        // the popup's content view.
        shadowOf(main).clickMenuItem(R.id.search)
        // latestPopupWindow is the popup the menu item just showed.
        val popup = shadowOf(app).latestPopupWindow.contentView

        // Typing alone sends the query; no submit action follows.
        popup.findViewById<EditText>(R.id.search).setText("buddy")

        popup.await("Bo Buddy")
        assertNotNull(popup.text("Have lunch with your buddy"))
        // Request log entries read as method, path with query, then status, so this prefix checks
        // both the query text and a 200 reply.
        assertTrue(backend.requestLog.any { it.startsWith("GET /courses/1/search?text=buddy 200") })
        popup.tap("Bo Buddy")
        val profile = startedActivity(ProfileActivity::class.java)
        // The profile screen receives the chosen person as a User parcelable.
        assertEquals("Buddy", profile.getParcelableExtra<User>(InformationItemActivity.ARG_USER)!!.lastName)

        // The same popup is reused, so a second query replaces the first results.
        popup.findViewById<EditText>(R.id.search).setText("meet the")
        popup.await("Meet the company")
        popup.tap("Meet the company")
        startedActivity(PagesActivity::class.java)
        // Opening a story result makes the app load that story's chapters before the pages screen
        // is started.
        assertTrue(backend.requestLog.any { it.startsWith("GET /stories/") && it.contains("/chapters 200") })
    }

    @Test
    fun `browses the knowledge base`() {
        signIn()
        val main = home()
        // Tab index 2 holds the knowledge base, and the pager is asserted to follow the selection.
        main.findViewById<TabLayout>(R.id.tablayout).getTabAt(2)!!.select()
        val tab = main.findViewById<ViewPager>(R.id.viewPager).also { assertEquals(2, it.currentItem) }
        tab.await("FAQ")

        tab.tap("FAQ")
        // The intent the tap recorded is passed to buildActivity, so the list opens with the
        // extras the app set.
        val list = Robolectric.buildActivity(InformationCategoryActivity::class.java, startedActivity(InformationCategoryActivity::class.java)).setup().get()
        // The questions arrive asynchronously after the category screen starts.
        waitFor("the questions") { list.window.decorView.text("When do I get paid?") != null }
        list.window.decorView.tap("When do I get paid?")
        val item = Robolectric.buildActivity(InformationItemActivity::class.java, startedActivity(InformationItemActivity::class.java)).setup().get()

        waitFor("the answer") { item.window.decorView.text("On the 25th of every month.") != null }
        // Opening an item also posts a view record to the backend, and that post may land after
        // the answer shows.
        waitFor("the view to be recorded") { backend.requestLog.any { it.startsWith("POST /courses/1/knowledge_item_viewed 200") } }
    }

    @Test
    fun `a category that fails to load stops its loader`() {
        val courseId = signIn()
        // The category is fetched while the backend is still up, so only the screen's own load can
        // fail.
        val intent = Intent(app, InformationCategoryActivity::class.java).putExtra(ARG_INFORMATION_CATEGORY, category(InformationCategory.Type.Faq, courseId))
        // With the backend stopped, the category screen's request fails.
        backend.stop()
        val list = Robolectric.buildActivity(InformationCategoryActivity::class.java, intent).setup().get()
        // The loader must hide on failure as well as on success.
        waitFor("the loader to stop") { list.findViewById<View>(R.id.loadingProgressViewInformationCat).visibility == View.GONE }
    }

    @Test
    fun `signs a document`() {
        val courseId = signIn()
        // The Signings category lists documents waiting for a signature.
        val intent = Intent(app, InformationCategoryActivity::class.java).putExtra(ARG_INFORMATION_CATEGORY, category(InformationCategory.Type.Signings, courseId))
        val controller = Robolectric.buildActivity(InformationCategoryActivity::class.java, intent).setup()
        val list = controller.get()
        waitFor("the document") { list.window.decorView.text("Code of conduct") != null }

        list.window.decorView.tap("Code of conduct")
        val signingIntent = startedActivity(SigningsViewActivity::class.java)
        val signing = Robolectric.buildActivity(SigningsViewActivity::class.java, signingIntent).setup().get()
        val web = signing.findViewById<WebView>(R.id.webview)
        // The signing screen opens a signing page of the backend, keyed by the document's id.
        assertEquals("${backend.baseUrl}signing/1051", shadowOf(web).lastLoadedUrl)
        // The signing page redirects to the backend's "signed" page once the user has signed.
        shadowOf(web).webViewClient.onPageFinished(web, "${backend.baseUrl}signed?id=1051&event=signing_complete")

        // Reaching the signed page makes the signing screen finish with RESULT_OK.
        assertTrue(signing.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(signing).resultCode)
        // Robolectric does not return results itself, so the signing screen's result is handed
        // back to the list here.
        shadowOf(list).receiveResult(signingIntent, Activity.RESULT_OK, shadowOf(signing).resultIntent)
        // After a successful signing the list no longer shows the document.
        assertNull(list.window.decorView.text("Code of conduct"))
    }

    @Test
    fun `views a colleague's profile and messages them`() {
        val courseId = signIn()
        // The People category opens its own activity class instead of InformationCategoryActivity.
        val intent = Intent(app, InformationCategoryPeopleActivity::class.java).putExtra(ARG_INFORMATION_CATEGORY, category(InformationCategory.Type.People, courseId))
        val people = Robolectric.buildActivity(InformationCategoryPeopleActivity::class.java, intent).setup().get()
        // People rows show the last name first.
        people.window.decorView.await("Buddy, Bo")

        people.window.decorView.tap("Buddy, Bo")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, startedActivity(ProfileActivity::class.java)).setup().get()
        // The colleague's job title proves the profile loaded from the intent's user.
        assertNotNull(profile.window.decorView.text("Senior sales associate"))
        // A profile visit is recorded through the same knowledge_item_viewed endpoint as an item
        // view.
        waitFor("the visit to be recorded") { backend.requestLog.any { it.startsWith("POST /courses/1/knowledge_item_viewed 200") } }
        // The message button looks up the conversation before it opens the chat.
        profile.findViewById<View>(R.id.buttonMessage).performClick()

        val chat = startedActivity(ConversationActivity::class.java)
        // The chat screen gets the conversation as an extra under arg_conversation.
        assertTrue(chat.hasExtra("arg_conversation"))
        // The conversation is fetched from the backend before the chat screen starts.
        assertTrue(backend.requestLog.any { it.startsWith("GET /chat/5 200") })
    }

    @Test
    fun `edits my profile and photo`() {
        signIn()
        // Settings opens the user's own profile through its profile button.
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.buttonProfile).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, startedActivity(ProfileActivity::class.java)).setup().get()
        assertNotNull(profile.window.decorView.text("Lena Learner"))
        // This menu item opens the edit screen for the user's own profile.
        shadowOf(profile).clickMenuItem(R.id.menu_item_profile)
        val editIntent = startedActivity(ProfileEditActivity::class.java)
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, editIntent).setup().get()
        // The screen draws its first frame, under the course theme, as the start command does.
        AppLauncher.screenshot(edit, File(app.cacheDir, "profile-edit.png"))

        // A new photo: the cropper lets the user pick an image, then crops it.
        edit.findViewById<View>(R.id.profileImageEdit).performClick()
        // Tapping the photo starts the cropper activity.
        val cropIntent = startedActivity(CropImageActivity::class.java)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        // An 8 by 8 PNG written to the cache stands as the image the user picked.
        val picked = File(app.cacheDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The cropper first starts a picker; answering that request with the file's URI loads the
        // image into the cropper.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The crop action is looked up by its view tag.
        cropper.window.decorView.findViewWithTag<View>("crop").performClick()
        // The cropper's result is forwarded by hand to the edit screen, which keeps the cropped
        // image for the save.
        shadowOf(edit).receiveResult(cropIntent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The title is changed after the photo so one save sends both.
        edit.findViewById<EditText>(R.id.jobTitleEdit).setText("Account manager")
        edit.findViewById<View>(R.id.buttonProfileSave).performClick()

        // A single save makes two profile posts, one for the fields and one for the photo, so
        // waiting for exactly two confirms both reached the backend.
        waitFor("the profile and photo to be saved") { backend.requestLog.count { it.startsWith("POST /courses/1/profile 200") } == 2 }
        // The screen closes half a second after the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The half-second idle lets the delayed close run, and the screen is then finishing.
        assertTrue(edit.isFinishing)
        // The backend's stored record is checked, not only what the screen shows.
        val me = backend.list("users").first { it["email"] == LEARNER }
        assertEquals("Account manager", me["job_title"])
        // An uploaded photo is stored as a file served by the backend under files/.
        assertTrue(me["image_url"].toString().startsWith("${backend.baseUrl}files/"))
        // Feeding the edit result back makes the profile screen show the new title.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertNotNull(profile.window.decorView.text("Account manager"))
    }

    @Test
    fun `saving my profile keeps a bio the course hides`() {
        // The flag is set before signIn, so the profile loaded at sign-in already has its
        // description hidden.
        backend.find("users", 1)!!["show_description"] = false
        signIn()
        Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get().findViewById<View>(R.id.buttonProfile).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, startedActivity(ProfileActivity::class.java)).setup().get()
        shadowOf(profile).clickMenuItem(R.id.menu_item_profile)
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, startedActivity(ProfileEditActivity::class.java)).setup().get()

        edit.findViewById<EditText>(R.id.jobTitleEdit).setText("Account manager")
        edit.findViewById<View>(R.id.buttonProfileSave).performClick()

        waitFor("the profile to be saved") { backend.requestLog.any { it.startsWith("POST /courses/1/profile 200") } }
        val me = backend.list("users").first { it["email"] == LEARNER }
        assertEquals("Account manager", me["job_title"])
        // The description was hidden from the edit screen, yet saving the title must leave the
        // stored description unchanged.
        assertEquals("Just started in sales.", me["description"])
    }

    @Test
    fun `requests deletion of my data`() {
        signIn()
        // The isself extra opens the profile as the user's own, which shows the data deletion row.
        val intent = Intent(app, ProfileActivity::class.java).putExtra(InformationItemActivity.ARG_USER, graph.userPrefs.user).putExtra("isself", true)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()

        profile.findViewById<View>(R.id.layoutDataDeleteRequest).performClick()
        // The confirmation dialog's yes button sends the request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesButton).performClick()

        // After the request succeeds, the same dialog switches its body to the submitted message.
        waitFor("the confirmation") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.deleteDialogBody).text == profile.getString(R.string.data_delete_dialog_submitted) }
        // The backend records when the deletion was requested.
        assertNotNull(backend.list("users").first { it["email"] == LEARNER }["data_deletion_requested_at"])
        // Once the profile is reloaded, a second tap only says the request was made already.
        waitFor("the reloaded profile") { backend.requestLog.count { it.startsWith("GET /courses/1/profile") } == 2 }
        profile.findViewById<View>(R.id.layoutDataDeleteRequest).performClick()
        // The second tap shows the already-submitted text, based on the reloaded profile's
        // deletion timestamp.
        assertEquals(profile.getString(R.string.data_delete_dialog_already_submitted), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.deleteDialogBody).text.toString())
    }

    @Test
    fun `changes the content language`() {
        signIn()
        val languages = Robolectric.buildActivity(LanguageSelectorActivity::class.java).setup().get()
        val list = languages.findViewById<RecyclerView>(R.id.languageSelectorRecycleView)
        // Course languages load asynchronously into the recycler.
        waitFor("the course languages") { list.text("Nederlands (NL)") != null }

        list.tap("Nederlands (NL)")

        // The selector finishes once the chosen language has been set on the backend.
        waitFor("the language to be set") { languages.isFinishing }
        // The course is reloaded in the chosen language, so its stored title changes.
        assertEquals("Welkom bij Acme", graph.userPrefs.course!!.title)
        // The returned extra has no space before the bracket, so it differs from the label shown
        // in the list.
        assertEquals("Nederlands(NL)", shadowOf(languages).resultIntent.getStringExtra("result"))
        assertTrue(backend.requestLog.any { it.startsWith("POST /courses/1/select_language 200") })
    }

    @Test
    fun `changes the app language and restarts`() {
        signIn()
        val languages = Robolectric.buildActivity(LanguageSelectorActivity::class.java).setup().get()

        // App languages are listed in a second recycler; picking one asks for confirmation in an
        // AlertDialog.
        languages.findViewById<View>(R.id.appLanguageSelectorRecyclerView).tap("Deutsch (DE)")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Confirming restarts the process through ProcessPhoenix, which Robolectric records as a
        // started activity.
        val rebirth = startedActivity(ProcessPhoenix::class.java)
        // The new app language is saved before the restart.
        assertEquals("de", graph.userPrefs.getAppLanguage())
        // ProcessPhoenix carries the intents to relaunch in this extra, and exactly one is
        // expected.
        val restart = rebirth.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        // The app comes back at its start screen.
        assertEquals(StartActivity::class.java.name, restart.component!!.className)
    }

    @Test
    fun `reads and confirms a notification`() {
        signIn()
        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // Waiting for a later notification's text ensures the list has loaded before the tap.
        inbox.window.decorView.await("The car park is closed on Friday.")

        inbox.window.decorView.tap("Welcome!")
        val item = Robolectric.buildActivity(NotificationItemActivity::class.java, startedActivity(NotificationItemActivity::class.java)).setup().get()
        // The item screen shows the full notification body.
        assertEquals("Welcome to Acme, Lena. Please confirm you have read this.", item.findViewById<TextView>(R.id.notificationBody).text.toString())
        // The acknowledgement button confirms the notification and closes the screen.
        item.findViewById<View>(R.id.buttonNotificationAknowledgement).performClick()

        assertTrue(item.isFinishing)
        // Confirming marks the notification as confirmed and also as read on the backend.
        waitFor("the notification to be confirmed") { backend.list("notifications").first { it["id"] == 1L }["confirmed"] == true }
        assertEquals(true, backend.list("notifications").first { it["id"] == 1L }["read"])
    }

    @Test
    fun `receives a push notification and opens it`() {
        val courseId = signIn()
        // Signing in registers the device's push token with the backend; the test waits for that
        // record before posting an answer.
        waitFor("the push token") { backend.list("_devices").any { it["user"] == 1L && it["os"] == "android" && it["version"] == "3" } }
        // All but the last page of the first story are answered; answering it unlocks the next story.
        val me = backend.list("users").first { it["email"] == LEARNER }
        // The backend keeps a user's answers in a map under _answers, created here if absent.
        @Suppress("UNCHECKED_CAST")
        val answers = me.getOrPut("_answers") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        (1..13).forEach { answers["$it"] = mutableMapOf("answer" to mutableMapOf<String, Any?>(), "earned" to 0L, "at" to backend.now()) }
        // Posting the last page through the app's own service makes the backend queue a push.
        result<com.taltaza.io.models.Response<com.taltaza.io.models.Page>> { graph.storyService.postPage(2, 14, PageAnswer(3), it) }
        // Exactly one push is expected from that answer.
        val push = backend.pushes.single()

        // Rebuilds the push as the RemoteMessage Firebase would deliver, with the token and data
        // the backend queued.
        val message = RemoteMessage.Builder(push["token"].toString()).setData(@Suppress("UNCHECKED_CAST") (push["data"] as Map<String, String>)).build()
        // Starting FCMService with the message's intent delivers the message to the service.
        Robolectric.buildService(FCMService::class.java, message.toIntent()).create().startCommand(0, 1)
        // The system notification is posted asynchronously.
        waitFor("the notification") { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }

        // The posted notification is read back by its id, 0.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("A new story is unlocked: Going further", shadowOf(notification).contentText)
        assertEquals(FCMService.CHANNEL_ID, notification.channelId)
        // savedIntent is the intent inside the notification's PendingIntent.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HandleNotificationsService::class.java.name, open.component!!.className)
        // Opening the notification goes through HandleNotificationsService, which then starts the
        // chapters screen.
        Robolectric.buildService(HandleNotificationsService::class.java, open).create().startCommand(0, 1)
        val chapters = startedActivity(ChaptersActivity::class.java)
        // The chapters screen opens on the newly unlocked story.
        assertEquals(2L, chapters.getParcelableExtra<com.taltaza.io.models.Story>("active_story")!!.id)
        // Opening the notification keeps the same course selected.
        assertEquals(courseId, graph.userPrefs.course!!.id)

        // The mark-as-seen action is found by its title and carries its own service intent.
        val seen = shadowOf(notification.actions.first { it.title.toString() == app.getString(R.string.notifications_mark_as_seen) }.actionIntent).savedIntent
        Robolectric.buildService(NotificationsStatusService::class.java, seen).create().startCommand(0, 2)
        // The backend notification id arrives as a string in the push data, so it is converted to
        // a Long to match the stored record.
        waitFor("the notification to be marked as read") { backend.list("notifications").first { it["id"] == push["data"].let { d -> (d as Map<*, *>)["id"].toString().toLong() } }["read"] == true }
    }

    @Test
    fun `registers a renewed push token`() {
        signIn()
        // The first token registration at sign-in must be done, so the renewed token is a separate
        // registration.
        waitFor("the push token") { backend.requestLog.any { it.startsWith("POST /account/gcm_token") } }

        // onNewToken is called directly on a created service, as Firebase does when it rotates the
        // token.
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("renewed-token")

        // The renewed token must be stored as a device of the signed-in user.
        waitFor("the renewed token") { backend.list("_devices").any { it["token"] == "renewed-token" && it["user"] == 1L } }
    }

    @Test
    fun `views the leaderboard and hides my name`() {
        signIn()
        val board = Robolectric.buildActivity(LeaderBoardActivity::class.java).setup().get()
        // The podium fills asynchronously; the second place name shows it has loaded.
        waitFor("the podium") { board.findViewById<TextView>(R.id.secondPositionName).text.toString() == "Tina Twofactor" }
        // The signed-in learner is first, and the podium shows the "you" label instead of a name.
        assertEquals(board.getString(R.string.you), board.findViewById<TextView>(R.id.firstPositionName).text.toString())

        // Tapping the first place loads that learner's point details.
        board.findViewById<View>(R.id.position1).performClick()
        // The points description ends with the learner's total and the points word; here the total
        // is 0.
        waitFor("my points") { board.findViewById<TextView>(R.id.pointsDescription).text.toString().endsWith("0 ${board.getString(R.string.points)}") }
        // The anonymity switch sends the hide-name setting to the backend.
        board.findViewById<View>(R.id.anonymitySwitch).performClick()

        // The backend stores the setting under _hide_leaderboard on the user record.
        waitFor("my name to be hidden") { backend.list("users").first { it["email"] == LEARNER }["_hide_leaderboard"] == true }

        // A row opened to its details starts closed when it comes back with another day's activity.
        fun answer(page: String, day: String) = page to mutableMapOf<String, Any?>("at" to "${day}T10:00:00Z", "earned" to 10L)
        val learner = backend.list("users").first { it["email"] == LEARNER }
        val activities = board.findViewById<RecyclerView>(R.id.pointActivityList)
        // Measures with an AT_MOST height so the recycler wraps its rows, then returns how many
        // rows were laid out.
        fun rows(): Int {
            activities.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            activities.layout(0, 0, 1080, activities.measuredHeight)
            return activities.childCount
        }
        // Replacing the stored answers changes what the next point request returns.
        learner["_answers"] = mutableMapOf(answer("1", "2026-12-01"))
        // Tapping first place again reloads the activity list.
        board.findViewById<View>(R.id.position1).performClick()
        waitFor("my activity") { rows() == 1 }
        // The arrow expands the row's details.
        activities.getChildAt(0).findViewById<View>(R.id.PointArrow).performClick()
        assertEquals(View.VISIBLE, activities.getChildAt(0).findViewById<View>(R.id.pointsListList).visibility)
        // Answers on two different days give two activity rows.
        learner["_answers"] = mutableMapOf(answer("1", "2026-12-01"), answer("2", "2026-12-02"))
        board.findViewById<View>(R.id.position1).performClick()
        waitFor("the newer activity") { rows() == 2 }
        // After the reload the first row's details are closed again, even though it was open
        // before.
        assertEquals(View.GONE, activities.getChildAt(0).findViewById<View>(R.id.pointsListList).visibility)
    }
}
