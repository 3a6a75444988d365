package com.taltaza.io.data.networking

import com.taltaza.io.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.taltaza.io.views.activities.AccessRevokeActivity
import com.taltaza.io.views.activities.SessionTimeoutActivity
import org.robolectric.Shadows.shadowOf

class RetrofitWebApiTest : AppTest() {

    @Test
    fun `logs in with email and password`() {
        val response = logIn()

        assertNull(response.error)
        assertEquals(response.data?.accessToken, graph.userPrefs.authentication?.accessToken)
        waitFor("the push token") { backend.requestLog.any { it.startsWith("POST /account/gcm_token") } }
    }

    @Test
    fun `a wrong password is refused`() {
        val response = logIn(password = "wrong")

        assertNull(response.data)
        assertNotNull(response.error)
        assertNull(graph.userPrefs.authentication)
    }

    @Test
    fun `a stale token is refreshed and the call retried`() {
        logIn()
        backend.expireAccessTokens()

        val courses = result<com.taltaza.io.models.Response<List<com.taltaza.io.models.Course>>> { graph.courseService.fetch(it) }

        assertNull(courses.error)
        assertTrue(courses.data!!.isNotEmpty())
        assertEquals(2, backend.requestLog.count { it.startsWith("POST /connect/token") && it.endsWith(" 200") })
    }

    @Test
    fun `account calls go without the Authorization header`() {
        logIn()
        waitFor("the push token") { backend.requestLog.any { it.startsWith("POST /account/gcm_token") } }
        result<com.taltaza.io.models.Response<List<com.taltaza.io.models.Course>>> { graph.courseService.fetch(it) }

        assertTrue(backend.requestLog.filter { it.contains("/account") }.none { it.endsWith("(bearer)") })
        assertTrue(backend.requestLog.filter { it.startsWith("GET /courses") }.all { it.endsWith("(bearer)") })
    }

    @Test
    fun `a timed-out session opens the session-timeout screen`() {
        logIn()
        @Suppress("UNCHECKED_CAST")
        (backend.db["settings"] as MutableMap<String, Any?>)["session_lifetime"] = 0L
        backend.expireAccessTokens()

        result<com.taltaza.io.models.Response<List<com.taltaza.io.models.Course>>> { graph.courseService.fetch(it) }

        assertEquals(SessionTimeoutActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun `revoked access opens the access-revoked screen`() {
        backend.list("users").first { it["email"] == LEARNER }["_revoked"] = true

        assertNull(logIn().data)

        assertEquals(AccessRevokeActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
