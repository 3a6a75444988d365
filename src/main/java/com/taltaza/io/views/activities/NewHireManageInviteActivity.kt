/*
 * Reads the pending NewHire from the intent and shows its name. Confirm and decline pass its id to
 * ManagerViewModel. While a request runs, the loading animation shows and both buttons are
 * disabled. When doneFlag turns true, a toast is shown and the activity finishes.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.models.NewHire
import com.taltaza.io.viewmodel.ManagerViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.widgets.LottieView

/**
 * Lets a manager accept or decline the pending new hire passed under "new_hire".
 */
class NewHireManageInviteActivity : BaseActivity() {

    /**
     * Scoped to this activity, so it outlives a rotation.
     */
    internal val viewModel: ManagerViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(ManagerViewModel::class.java)
    }

    private var newHire: NewHire? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hire_manage_invite)
        title = getString(R.string.manage_invite_title)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Null when the extra is missing; then both buttons do nothing and confirm stays disabled.
        newHire = intent.extras?.getParcelable(ARG_NEW_HIRE)
        findViewById<TextView>(R.id.manageInviteNewHireName)?.text = newHire?.fullName()

        findViewById<Button>(R.id.confirmBtn)?.setOnClickListener {
            newHire?.let { viewModel.acceptInvitation(it.id) }
        }
        findViewById<Button>(R.id.declineBtn)?.setOnClickListener {
            newHire?.let { viewModel.declineInvitation(it.id) }
        }

        // Decline is toggled directly here, while confirm goes through goodToGoForForward, which
        // also checks newHire. INVISIBLE keeps the animation's space in the layout.
        viewModel.loading.observeNonNull(this) { loading ->
            findViewById<LottieView>(R.id.loadingProgressManageInvite)?.visibility =
                if (loading) View.VISIBLE else View.INVISIBLE
            findViewById<Button>(R.id.declineBtn)?.isEnabled = !loading
            goodToGoForForward()
        }
        // doneFlag is raised once the answer has reached the server; the invite is then handled.
        viewModel.doneFlag.observeNonNull(this) { done ->
            if (done) {
                Toast.makeText(this, getString(R.string.manage_invite_done), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // Sets confirm before any loading value arrives; a null loading value counts as not
        // loading.
        goodToGoForForward()
    }

    /**
     * Confirm is usable only for a known new hire while no request is running.
     */
    fun goodToGoForForward() {
        findViewById<Button>(R.id.confirmBtn)?.isEnabled = newHire != null && viewModel.loading.value != true
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

    companion object {
        const val ARG_NEW_HIRE = "new_hire"
    }
}
