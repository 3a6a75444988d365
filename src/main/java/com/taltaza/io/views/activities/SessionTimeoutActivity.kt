/*
 * Shown when the session has expired: it logs the user off as soon as the layout is set, then
 * offers a button that restarts the app at StartActivity.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.AppCompatButton

import com.taltaza.io.R
import com.taltaza.io.extensions.onClick
import com.taltaza.io.util.logOff

class SessionTimeoutActivity : Activity() {

    private fun initLayout() {
        logOff(this, false) {}

        findViewById<AppCompatButton>(R.id.sessionExpiredButton)?.apply {
            onClick {
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return
                // to the screens behind the start screen.
                startActivity(
                    Intent(
                        this@SessionTimeoutActivity,
                        StartActivity()::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_session_timeout)
        initLayout()
    }
}
