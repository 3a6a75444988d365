package com.taltaza.io.data.networking

import com.taltaza.io.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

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
}
