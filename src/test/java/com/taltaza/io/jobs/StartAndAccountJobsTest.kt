/*
 * Runs the app's start, login and sign-up flows under Robolectric against the backend and
 * dependency graph that AppTest supplies, acting only through real views. Small helpers find a
 * view by id, type into it or click it, and waitFor then polls until the backend's answer shows up
 * as a view state, a fragment under the "active_fragment" tag or a started activity. Started
 * activities are taken one at a time from the shadow application's queue, so tests that log in
 * first clear that queue to keep an earlier start from being mistaken for the one under test.
 * Activities named by a recorded intent are built explicitly with Robolectric.buildActivity,
 * because Robolectric only records such starts. Besides the screens, tests check the backend's
 * request log, outbox and stored users.
 */
package com.taltaza.io.jobs

import android.app.Activity
import android.app.NotificationManager
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.di.DIFactory
import com.taltaza.io.models.Course
import com.taltaza.io.models.Response
import com.taltaza.io.services.google.FCMService
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.ConversationActivity
import com.taltaza.io.views.activities.CreateAccountActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.NotificationsActivity
import com.taltaza.io.views.activities.ProfileSettingsActivity
import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.activities.WebViewActivity
import com.taltaza.io.views.fragments.LoginPasswordFragment
import com.taltaza.io.views.fragments.LoginSsoFragment
import com.taltaza.io.views.fragments.TwoFactorAuthFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.joda.time.DateTime
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URL

/**
 * Robolectric records activities started one at a time but drops a task stack (startActivitiesAsUser), as
 * StartActivity starts with TaskStackBuilder: start the stack's intents so that they are recorded.
 */
@Implements(TaskStackBuilder::class)
class ShadowRecordingTaskStackBuilder {
    /**
     * Robolectric fills this with the TaskStackBuilder the shadow belongs to, so the method below
     * can read its intents and its context.
     */
    @RealObject
    private lateinit var real: TaskStackBuilder

    /**
     * Only this overload is shadowed; the source context is read by reflection because
     * TaskStackBuilder keeps it in a private field.
     */
    @Implementation
    protected fun startActivities(options: Bundle?, userHandle: UserHandle?): Int {
        // The user handle is ignored; the intents go through Context.startActivities in the
        // builder's order and are recorded there.
        ReflectionHelpers.getField<Context>(real, "mSourceContext").startActivities(real.intents, options)
        return 0
    }
}

/** J1-J8 and J10: app start, routing in StartActivity, logging in, and creating an account. */
@Config(shadows = [ShadowRecordingTaskStackBuilder::class])
class StartAndAccountJobsTest : AppTest() {

    /** The factory keeps the services of the first app in a static field; each test has its own app and backend. */
    @Before
    fun freshViewModelFactory() = ViewModelFactory.destroyInstance()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * layout is attached on return; anything that depends on a backend answer still needs waitFor.
     */
    private fun launch(intent: Intent = Intent(app, StartActivity::class.java)): StartActivity =
        Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /**
     * performClick returns true only when a click listener ran, so clicking a view that has no
     * listener fails here instead of doing nothing.
     */
    private fun Activity.click(id: Int) = assertTrue(v<View>(id).performClick())

    /**
     * Tests compare this fragment's class to tell which login step is showing; it is null while no
     * fragment carries the tag.
     */
    private fun AppCompatActivity.screen() = supportFragmentManager.findFragmentByTag("active_fragment")

    /** The next activity the app started, waiting for it to come. */
    private fun started(what: String): Intent {
        // nextStartedActivity removes and returns the oldest recorded start, or null, so each call
        // consumes one intent; the !! relies on waitFor returning only once the block has been
        // true.
        var intent: Intent? = null
        waitFor(what) { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Types the e-mail address on the login screen and submits it, leaving the SSO check to the backend. */
    private fun StartActivity.submitEmail(email: String) {
        // The e-mail field exists only after the login screen has been added, so typing any
        // earlier would find no view.
        waitFor("the login screen") { findViewById<View>(R.id.fldEmail) != null }
        type(R.id.fldEmail, email)
        // The same btnSubmit sends the e-mail here and the password in logInWithPassword, so those
        // two clicks depend on the step change between them.
        click(R.id.btnSubmit)
    }

    private fun StartActivity.logInWithPassword(email: String, password: String) {
        submitEmail(email)
        // The password layout turning visible shows that the backend found no SSO for the address
        // and the screen moved on to its password step.
        waitFor("the password step") { v<View>(R.id.fldLayoutPassword).visibility == View.VISIBLE }
        type(R.id.fldPassword, password)
        click(R.id.btnSubmit)
    }

    @Test
    fun `starts the app with its graph and notification channel`() {
        assertTrue(graph is DIFactory)
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(FCMService.CHANNEL_ID)
        assertEquals("com.taltaza.io", channel?.id)
        assertEquals("Taltaza", channel?.name)
    }

    @Test
    fun `routes a logged-in user from a notification tap`() {
        logIn()
        // The start that logIn caused stays in the queue, so it is cleared to make started()
        // return the start caused by the notification launch.
        shadowOf(app).clearNextStartedActivities()

        // Both extras are strings, and the expected intent carries the id as the long 12 under
        // ARG_NOTIFICATIONID, so "12" is parsed on the way.
        launch(Intent(app, StartActivity::class.java).putExtra("type", "Inform").putExtra("id", "12"))

        val intent = started("the notifications screen")
        assertEquals(NotificationsActivity::class.java.name, intent.component?.className)
        assertEquals(12L, intent.getLongExtra("ARG_NOTIFICATIONID", 0))
        assertTrue(intent.getBooleanExtra("comes_from_notification", false))
    }

    @Test
    fun `a chat push opens the conversation and a stored course opens home`() {
        logIn()
        // Selecting the first fetched course stores one, which the plain launch at the end of this
        // test needs in order to open home.
        graph.courseService.select(result<Response<List<Course>>> { graph.courseService.fetch(it) }.data!!.first())
        shadowOf(app).clearNextStartedActivities()

        // With only conversation_id set, the string "7" has to arrive as the long 7 on the
        // ConversationActivity intent.
        launch(Intent(app, StartActivity::class.java).putExtra("conversation_id", "7"))
        val chat = started("the conversation")
        assertEquals(ConversationActivity::class.java.name, chat.component?.className)
        assertEquals(7L, chat.getLongExtra("conversation_id", 0))

        shadowOf(app).clearNextStartedActivities()
        // The same logged-in user, launching with no extras, now goes home because a course is
        // stored.
        launch()
        assertEquals(MainActivity::class.java.name, started("home").component?.className)
    }

    @Test
    fun `logs in with email and password on the login screen`() {
        val activity = launch()

        activity.logInWithPassword(LEARNER, LEARNER_PASSWORD)

        // The learner has one course and manages no organisation, so it is chosen and home opens.
        assertEquals(MainActivity::class.java.name, started("home").component?.className)
        // Request log lines begin with "METHOD path", so a prefix check finds the SSO lookup
        // whatever status it got.
        assertEquals(1L, graph.userPrefs.course?.id)
        assertTrue(backend.requestLog.any { it.startsWith("POST /connect/sso_url") })
        // The push token is posted without holding up the login, so it is waited for instead of
        // asserted at once.
        waitFor("the push token") { backend.requestLog.any { it.startsWith("POST /account/gcm_token") } }
    }

    @Test
    fun `a wrong password shows the wrong-password text`() {
        val activity = launch()

        activity.logInWithPassword(LEARNER, "wrong")

        waitFor("the error") { activity.v<View>(R.id.textPasswordError).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.login_email_password_incorrect), activity.v<TextView>(R.id.textPasswordError).text.toString())
        // After a failed attempt the submit button has to be enabled again so that the user can
        // retry.
        assertTrue(activity.v<View>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun `logs in with SSO`() {
        val activity = launch()
        // For this address the backend answers the SSO check with a portal URL, so
        // LoginSsoFragment replaces the login screen instead of the password step.
        activity.submitEmail("sso@acme-sso.test")
        waitFor("the SSO screen") { activity.screen() is LoginSsoFragment }
        val web = shadowOf(activity.v<WebView>(R.id.ssoWebView))
        assertEquals("https://sso-portal.example/saml/login?organization_id=1", web.lastLoadedUrl)

        // The portal finishes on its dashboard; the app then loads the access token page.
        val webView = activity.v<WebView>(R.id.ssoWebView)
        // A true result means the app handles the dashboard URL itself instead of letting the web
        // view load it; it then loads the access token page, read back on the next line.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "https://sso-portal.example/dashboard"))
        val tokenUrl = web.lastLoadedUrl
        assertTrue(tokenUrl.endsWith("users/access_token"))
        // The shadow web view runs no script, so the test calls onPageFinished itself and then
        // answers the evaluateJavascript callback with the token page fetched straight over HTTP.
        web.webViewClient.onPageFinished(webView, tokenUrl)
        // What the page's script hands back: the JSON body of the access token page.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(URL(tokenUrl).readText())

        // Waiting for the stored authentication first keeps the started() wait from running ahead
        // of the save.
        waitFor("the course picker") { graph.userPrefs.authentication != null }
        assertEquals(ProfileSettingsActivity::class.java.name, started("the course picker").component?.className)
    }

    @Test
    fun `logs in with a two-factor code`() {
        val activity = launch()
        activity.logInWithPassword("twofactor@taltaza.test", "Twofactor#2024")
        waitFor("the code screen") { activity.screen() is TwoFactorAuthFragment }
        // pending2FA stays true from the accepted password until an accepted code, which turns it
        // false.
        assertEquals(true, graph.userPrefs.pending2FA)

        waitFor("the code mail") { backend.outbox.isNotEmpty() }
        // The code is the first run of six digits in the newest mail's text, so the outbox is
        // waited on first.
        val code = Regex("\\d{6}").find(backend.outbox.last()["text"].toString())!!.value
        activity.type(R.id.codeEditText, code)
        activity.click(R.id.btnSubmit)

        assertEquals(ProfileSettingsActivity::class.java.name, started("the course picker").component?.className)
        assertEquals(false, graph.userPrefs.pending2FA)
    }

    @Test
    fun `a wrong two-factor code shows the code error`() {
        val activity = launch()
        activity.logInWithPassword("twofactor@taltaza.test", "Twofactor#2024")
        waitFor("the code screen") { activity.screen() is TwoFactorAuthFragment }

        // The backend draws codes from 100000 to 999999, so "000000" can never match.
        activity.type(R.id.codeEditText, "000000")
        activity.click(R.id.btnSubmit)

        waitFor("the code error") { activity.v<View>(R.id.textLoginCodeError).visibility == View.VISIBLE }
        assertEquals(true, graph.userPrefs.pending2FA)
    }

    @Test
    fun `resets a password`() {
        val activity = launch()
        activity.submitEmail(LEARNER)
        waitFor("the password step") { activity.v<View>(R.id.btnResetPassword).visibility == View.VISIBLE }
        activity.click(R.id.btnResetPassword)
        // The reset form uses the same LoginPasswordFragment class, so the header view is what
        // tells it apart from the password step.
        waitFor("the reset screen") { activity.screen() is LoginPasswordFragment && activity.findViewById<View>(R.id.forgotPasswordHeader) != null }
        assertEquals(LEARNER, activity.v<EditText>(R.id.fldEmail).text.toString())

        activity.click(R.id.btnSubmit)

        waitFor("the confirmation") {
            activity.v<TextView>(R.id.forgotPasswordHeader).text.toString() == app.getString(R.string.login_password_is_sent)
        }
        // single() fails on zero or several mails, so exactly one reset mail has to go to the
        // learner.
        assertEquals(LEARNER, backend.outbox.single()["to"])
    }

    @Test
    fun `creates an account from an invitation`() {
        val start = launch()
        waitFor("the login screen") { start.findViewById<View>(R.id.signUpButton) != null }
        start.click(R.id.signUpButton)
        val signUp = started("the sign-up screen")
        assertEquals(CreateAccountActivity::class.java.name, signUp.component?.className)
        // Robolectric only recorded the sign-up intent, so the test builds CreateAccountActivity
        // from it to go on.
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java, signUp).setup().get()
        val pager = activity.v<ViewPager>(R.id.viewPager)

        waitFor("the invitation step") { activity.findViewById<View>(R.id.invitationCode) != null }
        // Pager pages are 0 invitation code, 1 e-mail and password, 2 profile, 3 result; a valid
        // code moves to page 1.
        activity.type(R.id.invitationCode, "WELCOME-2025")
        activity.click(R.id.buttonCreateAccountCheckInvitationCode)
        waitFor("the e-mail step") { pager.currentItem == 1 }
        waitFor("the invited address") { activity.v<EditText>(R.id.invitationEmail).text.toString() == "nina@taltaza.test" }

        activity.type(R.id.invitationPassword, "Newcomer#2025!")
        activity.type(R.id.invitationPassword2, "Newcomer#2025!")
        activity.click(R.id.buttonCreateAccountPassword)
        waitFor("the profile step") { pager.currentItem == 2 }
        waitFor("the invited names") { activity.v<EditText>(R.id.invitationFirstName).text.toString() == "Nina" }

        // The first day is typed as dd-MM-yyyy and compared with the stored value as yyyy-MM-dd;
        // take(10) cuts off any time part.
        val firstDay = DateTime.now().plusDays(7)
        activity.type(R.id.invitationLastName, "Nowak")
        activity.type(R.id.invitationFirstDay, firstDay.toString("dd-MM-yyyy"))
        val groups = activity.v<RecyclerView>(R.id.groupsRecyclerView)
        for (title in listOf("Sales", "Support")) {
            // Group rows load after the profile page shows, so each title is waited for; clicking
            // a row selects it, and the two rows are expected as ids 1 and 2 in _groups.
            waitFor("the group $title") { groups.children.any { it.findViewById<TextView>(R.id.title).text == title } }
            groups.children.first { it.findViewById<TextView>(R.id.title).text == title }.performClick()
        }
        // The invited first name "Nina" is overwritten with "Nia", so the assertion shows that the
        // edited name is saved, not the invited one.
        activity.type(R.id.invitationFirstName, "Nia")
        activity.click(R.id.buttonCreateAccountProfile)
        waitFor("the result step") { pager.currentItem == 3 }
        val nina = backend.list("users").single { it["email"] == "nina@taltaza.test" }
        assertEquals(listOf("Nia", "Nowak", firstDay.toString("yyyy-MM-dd")), listOf(nina["first_name"], nina["last_name"], nina["first_day"].toString().take(10)))
        assertEquals(listOf(1L, 2L), nina["_groups"])

        shadowOf(app).clearNextStartedActivities()
        activity.click(R.id.buttonCreateAccountLogin)
        assertEquals(StartActivity::class.java.name, started("the start screen").component?.className)
        assertNotNull(graph.userPrefs.authentication)
    }

    @Test
    fun `an unknown invitation code shows the invalid-code message`() {
        val activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        waitFor("the invitation step") { activity.findViewById<View>(R.id.invitationCode) != null }

        activity.type(R.id.invitationCode, "NOT-A-CODE")
        activity.click(R.id.buttonCreateAccountCheckInvitationCode)

        waitFor("the message") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.invitation_code_not_valid), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.v<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun `the sign-up steps still work after a rotation`() {
        val controller = Robolectric.buildActivity(CreateAccountActivity::class.java).setup()
        waitFor("the invitation step") { controller.get().findViewById<View>(R.id.invitationCode) != null }
        // recreate destroys the activity and builds a new one, as a rotation would, so the
        // activity has to be read again from the controller.
        controller.recreate()
        val activity = controller.get()

        activity.type(R.id.invitationCode, "WELCOME-2025")
        activity.click(R.id.buttonCreateAccountCheckInvitationCode)
        waitFor("the e-mail step") { activity.v<ViewPager>(R.id.viewPager).currentItem == 1 }
        waitFor("the invited address") { activity.v<EditText>(R.id.invitationEmail).text.toString() == "nina@taltaza.test" }
    }

    @Test
    fun `opens a password-reset link in the web view`() {
        val link = "${backend.baseUrl}users/password?reset_password_token=abc"

        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        val intent = started("the web view")
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        assertEquals(link, intent.getStringExtra("initial_url"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The web view loads the link inside the Google Docs viewer, with the link URL-encoded as
        // its url parameter.
        assertEquals("https://docs.google.com/viewerng/viewer?url=${Uri.encode(link)}", shadowOf(web.v<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun `blocks a rooted device`() {
        // The app treats a build tagged test-keys as rooted, so the launch shows the root dialog
        // instead of a login fragment.
        ShadowBuild.setTags("test-keys")

        val activity = launch()

        waitFor("the root dialog") { activity.supportFragmentManager.findFragmentByTag("rootdevicedetected") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("rootdevicedetected") as DialogFragment
        assertNull(activity.screen())
        assertTrue(dialog.requireView().findViewById<View>(R.id.buttonAcceptrootDeviceDetected).performClick())
        // Accepting the dialog finishes StartActivity.
        assertTrue(activity.isFinishing)
    }
}
