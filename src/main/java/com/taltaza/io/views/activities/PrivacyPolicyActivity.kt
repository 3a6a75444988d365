/*
 * Shows the privacy and cookies policy screen with an up button, tints its root view in the course
 * theme's primary colour, and opens the user's policy link in PDFViewerActivity when the policy
 * row is tapped.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.taltaza.io.R
import com.taltaza.io.models.getPrimaryColor

class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        title = getString(R.string.privacy_and_cookies_policies_title)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Falls back to the app's primary colour when userPrefs, its course or the theme is null.
        val courseTheme = userPrefs?.course?.theme
        val backgroundColor = if (courseTheme != null) {
            courseTheme.getPrimaryColor(this, R.color.primary)
        } else {
            ContextCompat.getColor(this, R.color.primary)
        }
        findViewById<ViewGroup>(R.id.rootView)?.setBackgroundColor(backgroundColor)
        // Drawable alpha runs from 0 to 255, so 25 leaves the colour at about a tenth of full
        // opacity, a faint tint.
        findViewById<ViewGroup>(R.id.rootView)?.background?.alpha = 25

        // With no user the row gets no click listener, so tapping it does nothing.
        userPrefs?.user?.let { user ->
            findViewById<RelativeLayout>(R.id.ButtonPrivacyPolicy)?.setOnClickListener {
                startActivity(
                    Intent(
                        this,
                        PDFViewerActivity()::class.java
                    ).putExtra("url", user.policyLink)
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
