/*
 * Shows a group conversation's name, image and active participants, and lets an admin open the
 * group editor. On creation the conversation is read from the saved state if there is one,
 * otherwise from the launching intent, and it is written back in onSaveInstanceState so a
 * recreated activity restores it the same way. The admin flag is worked out once from that
 * conversation and later decides whether the options menu is inflated at all. Tapping a
 * participant turns the ConversationUser into a User and opens ProfileActivity; tapping the group
 * image opens it full screen.
 */
package com.taltaza.io.views.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.GroupUsersViewHolder
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.onClick
import com.taltaza.io.extensions.setMenuIconsColors
import com.taltaza.io.models.User
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_conversation_group_details.*

/**
 * Show group details
 *
 */

class ConversationGroupDetailsActivity : BaseActivity(), GenericAdapter.ClickListener<ConversationUser> {


    // Null when neither the intent nor the saved state held a parcelable under ARG_CONVERSATION,
    // in which case the screen keeps its layout defaults and no list items are set.
    private var conversation: Conversation? = null
    // Read by onCreateOptionsMenu, so it must be set before the menu is first created;
    // getStateVars does this in onCreate.
    private var userIsAdmin:Boolean = false
    // The adapter gets this activity as its click listener, so a row tap arrives in onClicked.
    private val groupUsersAdapter: GenericAdapter<ConversationUser> = GenericAdapter(::GroupUsersViewHolder, this, R.layout.viewholder_group_user_item)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_group_details)
        // A non-null saved state wins over the intent extras, so the conversation saved in
        // onSaveInstanceState is the one used after recreation.
        getStateVars(if (savedInstanceState == null) intent.extras else savedInstanceState)
        title = getString(R.string.group_details_header)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadConversationInformation()

    }

    private fun getStateVars(savedInstanceState: Bundle?) {
        conversation = savedInstanceState?.getParcelable(ARG_CONVERSATION)
        // If the conversation is null, has no user marked isSelf, or that user's isAdmin is null,
        // the elvis return leaves userIsAdmin at its false default.
        userIsAdmin = conversation?.users?.firstOrNull { it.isSelf }?.isAdmin ?: return
    }

    private fun loadConversationInformation() {
        conversation?.let { conversation ->
            groupName?.text = conversation.name
            // The count is the size of the full users list, while the list below is filtered to
            // users not marked removed.
            participantsHeader.text = getString(R.string.create_group_conversation_participants_header, conversation.users.size)
            // Without an image nothing is loaded and no click handler is set, so the image view
            // keeps its layout content and does nothing when tapped.
            conversation.image?.let { uri ->
                Glide.with(this).load(GlideUrlWithQueryParameter(uri)).apply(RequestOptions.circleCropTransform()
                    .override(getDpiTopx(48), getDpiTopx(48))
                    .placeholder(R.drawable.ic_group))
                    .transition(DrawableTransitionOptions.withCrossFade()).into(groupImage)

                groupImage?.onClick {
                    val intent = Intent(this@ConversationGroupDetailsActivity, FullScreenImageActivity::class.java).apply {
                        putExtra(FullScreenImageActivity.ARG_IMAGE_URI, uri)
                    }
                    this@ConversationGroupDetailsActivity.startActivity(intent)
                }
            }

            conversationUsersRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            conversationUsersRecyclerView.adapter = groupUsersAdapter
            // Only users not marked removed are shown, so positions in the adapter are not
            // positions in conversation.users.
            groupUsersAdapter.setItems(conversation.users.filter { !it.isRemoved })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Non-admins get no menu items at all, so the edit entry in onOptionsItemSelected can only
        // be reached by an admin.
        if (userIsAdmin){
            menuInflater.inflate(R.menu.menu_profile, menu)
            menu.getItem(0)?.let { item ->
                if (course == null) {
                    item?.icon?.setColorFilter(-0x1, PorterDuff.Mode.SRC_IN)
                } else {
                    setMenuIconsColors(menu, course, this)
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_profile -> {
                startEditGroupActivity()
            }
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the profile and home items as handled; every other item goes to the
        // superclass.
        return true
    }

    private fun startEditGroupActivity() {
        val intent = Intent(this, EditConversationActivity::class.java).apply {
            // The conversation as it was loaded, possibly null, is passed on under the same key
            // this activity reads.
            putExtra(ARG_CONVERSATION, conversation)
        }
        startActivity(intent)
    }

    override fun onApiError(error: Exception) {
        // empty body
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_CONVERSATION, conversation)
    }



    override fun onClicked(item: ConversationUser) {
        // Copies the participant's fields into a new User, and messagesUserId gets the same id as
        // the user id.
        val userToShow = User(item.id, item.email, item.firstName, item.lastName, item.description, item.jobTitle, item.department, item.phoneNumber, item.linkedinUrl, item.skype, item.image)
        userToShow.messagesUserId = item.id
        val intent = Intent(this, ProfileActivity::class.java).apply {
            putExtra(InformationItemActivity.ARG_USER, userToShow)
            // The isSelf flag goes under the literal key "isself", next to the user under
            // InformationItemActivity.ARG_USER.
            putExtra("isself",item.isSelf)
        }
        startActivity(intent)
    }

    companion object {
        const val ARG_CONVERSATION = "arg_conversation"
    }

}
