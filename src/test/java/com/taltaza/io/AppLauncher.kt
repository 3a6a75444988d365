package com.taltaza.io

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.taltaza.io.jobs.ShadowRecordingTaskStackBuilder
import com.taltaza.io.views.activities.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The start command (build-tools/start.sh): launches the app as Android does, the Application
 * from the manifest and then the launcher activity, on a device that is not rooted, follows the
 * screens it opens, and shows what the last one holds: its visible texts and a PNG screenshot.
 * Optional system properties: start.user and start.password log that user in on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowRecordingTaskStackBuilder::class])
class AppLauncher {

    @Test
    fun start() {
        val user = System.getProperty("start.user").orEmpty()
        val activity = launch(logIn = user.takeIf { it.isNotEmpty() }?.let { it to System.getProperty("start.password").orEmpty() })
        val texts = visibleTexts(activity)
        println("Screen: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        val file = File("target/start-screen.png")
        screenshot(activity, file)
        println("Screenshot: ${file.absolutePath}")
    }

    companion object {

        fun prepareDevice() {
            ShadowBuild.setTags("release-keys")
            System.setProperty("java.vm.name", "Dalvik")
        }

        /** Starts the launcher activity and each activity it opens in turn; returns the last. */
        fun launch(settleMs: Long = 3000, logIn: Pair<String, String>? = null): Activity {
            prepareDevice()
            val app = RuntimeEnvironment.getApplication()
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity: Activity
            var hops = 0
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                settle(settleMs)
                if (activity is StartActivity && logIn != null) logInOnScreen(activity, logIn.first, logIn.second)
                val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
                if (++hops > 5 || next.component == null) break
                intent = next
            }
            return activity
        }

        fun settle(ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        /** Logs in as a user does: the e-mail address, then the password, on the login screen. */
        private fun logInOnScreen(activity: Activity, email: String, password: String) {
            for ((step, field, text) in listOf(Triple(R.id.fldEmail, R.id.fldEmail, email), Triple(R.id.fldLayoutPassword, R.id.fldPassword, password))) {
                idleUntil { activity.findViewById<View>(step)?.visibility == View.VISIBLE }
                activity.findViewById<TextView>(field).text = text
                activity.findViewById<View>(R.id.btnSubmit).performClick()
            }
            idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        }

        fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        fun visibleTexts(activity: Activity): List<String> {
            val texts = mutableListOf<String>()
            roots(activity).forEach { collect(it, texts) }
            return texts
        }

        private fun roots(activity: Activity): List<View> {
            val dialogs = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
                ?.filterIsInstance<DialogFragment>()?.mapNotNull { it.dialog?.window?.decorView }.orEmpty()
            return listOf(activity.window.decorView) + dialogs
        }

        private fun collect(view: View, texts: MutableList<String>) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) {
                val text = view.text?.toString()?.trim().orEmpty()
                if (text.isNotEmpty()) texts.add(text)
                else view.hint?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { texts.add("[$it]") }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
        }

        fun screenshot(activity: Activity, file: File) {
            val view = activity.window.decorView
            val width = view.width.takeIf { it > 0 } ?: 480
            val height = view.height.takeIf { it > 0 } ?: 800
            // Lays the screen out as it stands now, as the next frame would.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
