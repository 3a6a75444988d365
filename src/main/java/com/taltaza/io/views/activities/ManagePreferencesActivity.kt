/*
 * Shows one switch that controls whether completed checklist items are shown, tinted with the
 * current course's primary color. onCreate resolves that color first and stores it in
 * backgroundColor. toggleOnState later reads it for the track tint, so it must be set before
 * setupToggle runs. Each switch click writes the choice into the locally held preferences,
 * recolors the switch and posts the new value through the view model.
 */
package com.taltaza.io.views.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.taltaza.io.R
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.viewmodel.ManagerPreferencesViewModel
import com.taltaza.io.viewmodel.ViewModelFactory

import kotlinx.android.synthetic.main.activity_manage_preferences.*

class ManagePreferencesActivity : BaseActivity() {

    // Created on first access through the shared factory, so the view model is only built when the
    // switch is first clicked.
    private val viewModel: ManagerPreferencesViewModel by lazy {
        ViewModelProviders
                .of(this, ViewModelFactory.getInstance(this))
                .get(ManagerPreferencesViewModel::class.java)
    }

    // Stays 0 until onCreate assigns it from the course theme or the default primary color.
    var backgroundColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_preferences)
        title = getString(R.string.manage_preferences)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val course = userPrefs.course
        // Falls back to the app's default primary color when the course or its theme is missing.
        backgroundColor = when {
            course?.theme != null -> {
                course.theme!!.getPrimaryColor(this, R.color.primary)
            }
            else -> {
                ContextCompat.getColor(this, R.color.primary)
            }

        }
        rootView?.setBackgroundColor(backgroundColor)
        // Drawable alpha runs from 0 to 255, so 25 leaves the color at roughly a tenth of full
        // strength, as a faint wash behind the content.
        rootView?.background?.alpha = 25
        setupToggle()
    }

    private fun setupToggle() {
        // A missing managePreferences object reads as off.
        toggleChecklist?.isChecked =
                (userPrefs.managePreferences?.showCompletedChecklistItems ?: false)
        // Colors must match the initial checked state here, before any click happens.
        validateStates()
        toggleChecklist?.onClick {
            // If managePreferences is null this assignment is skipped, but the new value is still
            // posted below.
            userPrefs.managePreferences?.showCompletedChecklistItems =
                    (toggleChecklist?.isChecked ?: false)
            validateStates()
            toggleChecklist?.let {
                viewModel.postManagePreferences(it.isChecked)
            }
        }
    }

    // The thumb stays white in both states; only the track switches between the connector color
    // and the course color.
    private fun validateStates() {
        if (toggleChecklist?.isChecked == true) {
            toggleOnState()
        } else {
            toggleOffState()
        }
    }

    private fun toggleOffState() {
        toggleChecklist?.thumbTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                        this,
                        R.color.white
                )
        )
        toggleChecklist?.trackTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                        this,
                        R.color.checkListConnector
                )
        )
    }

    private fun toggleOnState() {
        toggleChecklist?.thumbTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                        this,
                        R.color.white
                )
        )

        toggleChecklist?.trackTintList =
                ColorStateList.valueOf(backgroundColor)

    }

    // The toolbar's up arrow behaves like the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
