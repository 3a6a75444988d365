package com.taltaza.io

import com.taltaza.io.views.activities.StartActivity
import com.taltaza.io.views.fragments.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun `starts the app and finds the login screen`() {
        val activity = AppLauncher.launch(settleMs = 500) as StartActivity

        assertTrue(activity.supportFragmentManager.findFragmentByTag("active_fragment") is LoginFragment)
        assertTrue(AppLauncher.visibleTexts(activity).isNotEmpty())
    }
}
