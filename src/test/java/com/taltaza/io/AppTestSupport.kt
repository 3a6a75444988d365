package com.taltaza.io

import android.os.Looper
import com.taltaza.io.data.db.AppDatabase
import com.taltaza.io.viewmodel.ViewModelFactory
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.backend.BackendStandIn
import java.util.concurrent.TimeoutException

/**
 * Runs the app's own classes against the backend stand-in on a free 127.0.0.1 port, on a device
 * that is not rooted.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected lateinit var backend: BackendStandIn

    protected val app: PlayerApplication get() = RuntimeEnvironment.getApplication() as PlayerApplication

    protected val graph get() = getGraph(app)

    @Before
    fun startBackend() {
        // The device as Android has it: not rooted, and a Dalvik VM, so Retrofit hands its
        // callbacks to the main thread.
        ShadowBuild.setTags("release-keys")
        System.setProperty("java.vm.name", "Dalvik")
        // Each test is a new process: the app's process-wide singletons start empty.
        ViewModelFactory.destroyInstance()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        backend = BackendStandIn()
        backend.start()
        System.setProperty("taltaza.baseUrl", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("taltaza.baseUrl")
    }

    /** Idles the main looper until [done] holds, as network callbacks arrive on other threads. */
    protected fun waitFor(what: String = "the app", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw TimeoutException("Waited in vain for $what; last requests: ${backend.requestLog.takeLast(8)}")
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Calls [call] and waits for the value it hands to its callback. */
    protected fun <T> result(call: ((T) -> Unit) -> Unit): T {
        var value: Any? = NONE
        call { value = it }
        waitFor("a callback") { value !== NONE }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    protected fun logIn(email: String = LEARNER, password: String = LEARNER_PASSWORD) =
        result<com.taltaza.io.models.Response<com.taltaza.io.models.Authentication>> {
            graph.authenticationService.login(email, password, it)
        }

    companion object {
        private val NONE = Any()
        const val LEARNER = "learner@taltaza.test"
        const val LEARNER_PASSWORD = "Learner#2024"
        const val MANAGER = "manager@taltaza.test"
        const val MANAGER_PASSWORD = "Manager#2024"
    }
}
