/*
 * Lets the user start a conversation by first showing a user-selection fragment, while the view
 * model's conversation list is cached in the background. Only conversations with exactly two users
 * are kept in that cache. usersSelected then branches: one user opens ConversationActivity, either
 * with a matching cached conversation or with new-conversation extras, and any other count swaps
 * in the group settings fragment. The cache starts empty, so a selection made before the first
 * non-empty list arrives always takes the new-conversation path.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.taltaza.io.R
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.viewmodel.MessagingViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.fragments.GroupConversationSettingsFragment
import com.taltaza.io.views.fragments.SelectConversationUsersFragment
import kotlinx.android.synthetic.main.activity_create_conversation.*

class CreateConversationActivity : BaseActivity() {

    /**
     * Lazy instantiating of viewmodel
     */
    private val viewModel : MessagingViewModel by lazy { ViewModelProviders.of(
            this,
            ViewModelFactory.getInstance(
                    this)).get(MessagingViewModel::class.java) }

    // Two-user conversations only, replaced on each non-empty emission and empty until the first
    // one.
    private var privateConversations = listOf<Conversation>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_conversation)

        setSupportActionBar(this.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.messages_new_message_title)

        val fragment = SelectConversationUsersFragment()

        supportFragmentManager.beginTransaction().apply {
            add(R.id.content, fragment)
        }.commit()

        subscribe()
    }

    override fun onApiError(error: Exception) {

    }

    // Exactly one user leads to a direct conversation, while any other count, zero included, goes
    // to the group settings step.
    fun usersSelected(selectedUsers: List<ConversationUser>) {
        if (selectedUsers.size == 1) {
            this.createOneToOneConversation(selectedUsers[0])
        } else {
            this.showGroupInformation(selectedUsers)
        }
    }

    private fun createOneToOneConversation(user: ConversationUser) {
        // Takes the first cached conversation whose user ids contain the selected id, or null when
        // none matches.
        val existingConversation = this.privateConversations.find { it.users.map { it.id }.contains(user.id) }

        ConversationActivity()
        val intent = Intent(this, ConversationActivity::class.java)

        if (existingConversation != null) {
            intent.putExtra("arg_conversation", existingConversation)
        } else {
            intent.putExtra("arg_new_conversation", true)
            intent.putExtra("arg_new_conversation_receiver", user)
        }

        startActivity(intent)
    }

    private fun showGroupInformation(users: List<ConversationUser>) {
        this.title = getString(R.string.messages_new_group_title)

        val fragment = GroupConversationSettingsFragment.newInstance(users)

        // replace without addToBackStack removes the selection fragment for good, so pressing back
        // leaves the activity instead of returning to it.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.content, fragment)
        }.commit()
    }

    private fun subscribe() {
        viewModel.conversations.observeNonNull(this) { conversations ->
            if (!conversations.isNullOrEmpty()) {
                // Null or empty emissions skip this branch, so the previous cache is kept rather
                // than cleared.
                this.privateConversations = conversations.filter { it.users.size == 2 }
            }
        }

        // Starts the load, and results reach the cache only through the observer registered above.
        viewModel.getConversations()
    }

}
