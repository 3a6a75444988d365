/*
 * Edits an existing group conversation read from the intent extras or saved state and handed to
 * the view model before any fragment is shown. The main settings fragment and the user-selection
 * fragment take turns in R.id.content, and each switch after the first goes on the back stack. The
 * save button starts disabled and is enabled once usersWereAdded emits. From then on, clicks are
 * routed to the current fragment only when it is an EditConversationMainFragment. A back-stack
 * listener re-reads the shown fragment so that currentFragment and the save button's visibility
 * stay correct after back navigation.
 */
package com.taltaza.io.views.activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.graph
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.viewmodel.EditGroupConversationViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.EditConversationMainFragment
import com.taltaza.io.views.fragments.EditConversationUsersFragment
import kotlinx.android.synthetic.main.activity_edit_conversation.*

class EditConversationActivity : BaseActivity() {

    companion object {

        /**
         * Key under which the conversation Parcelable is expected in the extras bundle or the
         * saved state.
         */
        const val ARG_CONVERSATION = "arg_conversation"

    }

    /**
     * Lazy instantiating of viewmodel
     */
    private val viewModel: EditGroupConversationViewModel by lazy { ViewModelProviders.of(
            this,
            ViewModelFactory.getInstance(
                    this)).get(EditGroupConversationViewModel::class.java) }

    private lateinit var conversation : Conversation

    // Target of save clicks, which are acted on only when it is an EditConversationMainFragment.
    private var currentFragment : Fragment? = null

    // Makes enableSaveButton run its body once, however many times usersWereAdded emits.
    private var saveButtonIsEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_conversation)

        // With no extras and no saved state, or no conversation under ARG_CONVERSATION, onCreate
        // returns here, leaving the toolbar, fragment, observer and conversation unset.
        val extras = intent.extras ?: savedInstanceState ?: return

        this.conversation = extras.getParcelable(ARG_CONVERSATION) ?: return
        this.viewModel.setOldGroupConversation(this.conversation)

        setSupportActionBar(this.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Null when there is no course or theme, and in that case the save button keeps its layout
        // text color.
        val primaryContrastColor = this.graph.userPrefs.course?.theme?.getPrimaryContrastColor(
                this,
                R.color.primary)

        primaryContrastColor?.let {
            saveButton?.setTextColor(it)
        }

        this.title = getString(R.string.group_details_header)

        val fragment = EditConversationMainFragment()

        this.currentFragment = fragment

        // The first fragment is not put on the back stack, so pressing back from it finishes the
        // activity.
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()

        // Keeps currentFragment and the save button in step with the shown fragment after back.
        supportFragmentManager.addOnBackStackChangedListener {
            val shown = supportFragmentManager.findFragmentById(R.id.content)
            this.currentFragment = shown
            this.saveButton?.visibility =
                if (shown is EditConversationMainFragment) View.VISIBLE else View.GONE
        }

        // Stays disabled until the view model reports added users.
        saveButton?.isEnabled = false

        this.viewModel.getAvailableUsers()

        this.viewModel.usersWereAdded.observeNonNull(this) {
            this.enableSaveButton()
        }
    }

    fun enableSaveButton() {
        if (!this.saveButtonIsEnabled) {
            this.saveButton?.isEnabled = true

            this.saveButton.alpha = 1.0f

            this.saveButton?.setOnClickListener {
                val fragment = this.currentFragment

                if (fragment is EditConversationMainFragment) {
                    fragment.tryToSaveChanges()
                }
            }
            this.saveButtonIsEnabled = true
        }
    }

    // Puts a fresh main fragment on the back stack with right-slide animations, so pressing back
    // returns to the fragment shown before.
    fun openGroupSettingsView() {
        this.saveButton?.visibility = View.VISIBLE

        val fragment =
            EditConversationMainFragment()

        this.currentFragment = fragment

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out)
            replace(R.id.content, fragment)
            addToBackStack(null)
        }.commit()
    }

    // The save button is hidden while users are chosen, and the back-stack listener shows it again
    // when the main fragment returns.
    fun openUsersSelectionView() {
        this.saveButton?.visibility = View.GONE

        val fragment =
            EditConversationUsersFragment()

        this.currentFragment = fragment

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out)
            replace(R.id.content, fragment)
            addToBackStack(null)
        }.commit()
    }

    override fun onApiError(error: Exception) {

    }

}
