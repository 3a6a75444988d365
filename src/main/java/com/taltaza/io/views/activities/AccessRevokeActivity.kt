/*
 * Fills the shared session-timeout layout with access-revoke texts, logs off as soon as the screen
 * opens, and wires its single button to restart at StartActivity.
 */
package com.taltaza.io.views.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.taltaza.io.R
import com.taltaza.io.extensions.onClick
import com.taltaza.io.util.logOff

/**
 * Shown when access is revoked: logs the user off via [logOff] and offers a button
 * that returns to the start screen.
 */
class AccessRevokeActivity : Activity() {

    private fun initLayout() {
        logOff(this, false) {}

        findViewById<AppCompatButton>(R.id.sessionExpiredButton)?.onClick {
            val newIntent = Intent(this, StartActivity()::class.java)
            // CLEAR_TASK together with NEW_TASK drops every activity in the current task, so Back
            // cannot return to screens of the revoked session.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(newIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activty_session_timeout)

        findViewById<TextView>(R.id.session_expired_title)?.text = resources.getString(R.string.title_access_revoke)
        findViewById<TextView>(R.id.session_expired_description)?.text = resources?.getString(R.string.description_access_revoke)
        findViewById<AppCompatButton>(R.id.sessionExpiredButton)?.text = resources?.getString(R.string.accessibility_feedback_close)

        // initLayout runs after setContentView because its findViewById lookup needs the inflated
        // layout; the button text set above stays unchanged.
        initLayout()
    }
}
