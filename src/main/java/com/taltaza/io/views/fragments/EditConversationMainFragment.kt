/*
 * Shows and edits a group conversation's name, avatar and participant list through a view model
 * shared with the hosting activity. Observers set up in onViewCreated fill the views from the view
 * model's LiveData and log analytics events. User edits (typing, cropping a new picture, tapping a
 * participant to remove them) call the activity's enableSaveButton. The fragment keeps its own
 * working list of participants; saveChanges copies that list and the trimmed name into the view
 * model, and tryToSaveChanges validates them before asking the view model to update the
 * conversation.
 */
package com.taltaza.io.views.fragments

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.adapter.viewHolder.EditGroupUsersViewHolder
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.viewmodel.EditGroupConversationViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.EditConversationActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

class EditConversationMainFragment : Fragment(), GenericAdapter.ClickListener<ConversationUser> {

    /**
     * Working copy of the participants. Each newListOfUsers emission replaces it and onClicked
     * shrinks it. The view model only sees it when saveChanges runs.
     */
    private var groupUsers: MutableList<ConversationUser> = mutableListOf()
    
    /**
     * Scoped to the activity, so the activity and this fragment share one instance. Lazy caches
     * the first result, so that first access must happen while the fragment is attached or the
     * value stays null.
     */
    private val viewModel: EditGroupConversationViewModel? by lazy {
        return@lazy activity?.let { ViewModelProvider(it, ViewModelFactory.getInstance(it)).get(EditGroupConversationViewModel::class.java) }
    }

    /**
     * Built when the fragment is constructed, with this fragment as click listener, so tapping a
     * row calls onClicked.
     */
    private val selectGroupUsersAdapter: GenericAdapter<ConversationUser> =
        GenericAdapter(
            { view -> EditGroupUsersViewHolder(view) },
            this,
            R.layout.viewholder_edit_group_user_item
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // For each emitted name, the text is set before this emission's watcher is added, so
        // filling the field does not count as an edit for that watcher.
        viewModel?.newName?.observeNonNull(this) {
            requireView().findViewById<EmojiAppCompatEditText>(R.id.groupNameEditText).setText(it)
            // Any text change enables saving. Blank names are rejected later in tryToSaveChanges,
            // not here.
            requireView().findViewById<EditText>(R.id.groupNameEditText)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    ((activity as? EditConversationActivity))?.enableSaveButton()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        viewModel?.newAvatar?.observeNonNull(this) {
            // Loads the avatar as a 48dp circle, showing the group icon until the image arrives.
            Glide.with(this).load(it)
                .apply(
                    RequestOptions.circleCropTransform().placeholder(R.drawable.ic_group)
                    .override(getDpiTopx(48), getDpiTopx(48))
                )
                .into(requireView().findViewById(R.id.groupImage))
        }

        viewModel?.newListOfUsers?.observeNonNull(this) {
            // The header gets the participant count from the format string, for example 4 for four
            // users.
            requireView().findViewById<TextView>(R.id.participantsHeader).text = String.format(getString(R.string.create_group_conversation_participants_header), it.size)
            groupUsers = it.toMutableList()
            selectGroupUsersAdapter.setItems(it)
        }

        // Passing this fragment to the crop request makes the result arrive in onActivityResult
        // below.
        view.findViewById<ImageView>(R.id.editPictureButton)?.setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .start(requireContext(), this)
        }
        
        setupSelectedUsersList()
        
        // Saves the current name and list to the view model first, so it holds these edits when
        // the activity switches to user selection.
        view.findViewById<LinearLayout>(R.id.addColleagueButton)?.setOnClickListener {
            saveChanges()
            (activity as EditConversationActivity).openUsersSelectionView()
        }

        // Only a true value closes the activity. A false value leaves the screen open.
        viewModel?.finishedSavingConversation?.observeNonNull(this) {
            if (it) activity?.let { activity -> ActivityCompat.finishAfterTransition(activity) }
        }

        viewModel?.updatedGroupConversation?.observeNonNull(this) {
            // If the fragment has no context, the observer returns early and logs nothing.
            context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "edit_group")
        }
        // Logs one event per added user. A count of 3 logs three events, and 0 gives the empty
        // range 1..0 and logs none.
        viewModel?.numberOfAddedUsers?.observeNonNull(this) { numberAdded ->
            (1..numberAdded).forEach { _ ->
                context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "add_participant")
            }
        }
        viewModel?.numberOfRemovedUsers?.observeNonNull(this) { numberRemoved ->
            (1..numberRemoved).forEach { _ ->
                context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "remove_participant")
            }
        }
        viewModel?.participantsListWasUpdated?.observeNonNull(this) {
            context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "edit_group_participant_list")
        }
        viewModel?.groupNameWasUpdated?.observeNonNull(this) {
            context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "edit_group_name")
        }
        viewModel?.groupAvatarWasUpdated?.observeNonNull(this) {
            context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return@observeNonNull, "edit_group_avatar")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_edit_conversation_main, container, false)

    /**
     * Only a successful crop result is handled. The file path goes to the view model. The content
     * type comes from the content resolver and falls back to image/jpeg when the URI or its type
     * is missing. The preview loads straight from the content URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                context?.let { ctx -> result?.getUriFilePath(ctx)?.let { viewModel?.setNewAvatar(it) } }
                viewModel?.setNewAvatarContentType(result?.uriContent?.let { context?.contentResolver?.getType(it) } ?: "image/jpeg")
                Glide.with(this).load(result?.uriContent).apply(
                    RequestOptions().transform(CircleCrop()).placeholder(R.drawable.ic_group)
                    .override(getDpiTopx(48), getDpiTopx(48))
                ).into(requireView().findViewById(R.id.groupImage))
                // This return exits the whole method when context is null, which also skips
                // enableSaveButton.
                context?.getGraph()?.analyticsService?.logAnalyticsEvent(context?: return, "select_group_avatar")
                (activity as? EditConversationActivity)?.enableSaveButton()
            }
        }
    }

    /**
     * Removes the tapped participant only from the local list. Dropping below three shows the
     * error but does not stop the removal; for example, 3 users becomes 2 and the error appears.
     * Saving is still refused later by tryToSaveChanges.
     */
    override fun onClicked(item: ConversationUser) {
        groupUsers.remove(item)
        selectGroupUsersAdapter.setItems(groupUsers)
        selectGroupUsersAdapter.notifyDataSetChanged()
        requireView().findViewById<TextView>(R.id.participantsHeader).text = String.format(getString(R.string.create_group_conversation_participants_header), groupUsers.size)
        if (groupUsers.size < 3) showMinimumNumberOfUsersError(true)
        (activity as? EditConversationActivity)?.enableSaveButton()
    }

    /**
     * Runs from onViewCreated, after the layout is inflated. groupUsers may still be empty here
     * until the newListOfUsers observer fills it.
     */
    private fun setupSelectedUsersList() {
        requireView().findViewById<RecyclerView>(R.id.selectedUsersRecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.selectedUsersRecyclerView).adapter = selectGroupUsersAdapter
        selectGroupUsersAdapter.setItems(groupUsers)
    }

    /**
     * The name is checked before the member count, and each failure returns at once. With a blank
     * name and 2 users, only the name error shows. On success both errors are cleared, and
     * saveChanges runs before updateGroupConversation so the view model has the latest values.
     */
    fun tryToSaveChanges() {
        if (requireView().findViewById<EmojiAppCompatEditText>(R.id.groupNameEditText).text.toString().trim().isEmpty()) {
            showEmptyGroupNameError(true)
            return
        }
        showEmptyGroupNameError(false)
        if (groupUsers.size < 3) {
            showMinimumNumberOfUsersError(true)
            return
        }
        showMinimumNumberOfUsersError(false)

        saveChanges()
        viewModel?.updateGroupConversation()
    }

    private fun saveChanges() {
        viewModel?.setNewGroupListOfUsers(groupUsers)
        // Trimmed in the same way as the emptiness check in tryToSaveChanges.
        val groupName = requireView().findViewById<EmojiAppCompatEditText>(R.id.groupNameEditText).text.toString().trim()
        viewModel?.setNewGroupName(groupName)
    }

    /**
     * Switches three things together: header colour, error text visibility and the field's
     * underline tint. All use the contrast colour while the error is shown.
     */
    private fun showEmptyGroupNameError(showError: Boolean) {
        view?.findViewById<TextView>(R.id.groupNameHeader)?.also {
            it.setTextColor(if (showError) ContextCompat.getColor(requireContext(), R.color.contrast) else ContextCompat.getColor(requireContext(), R.color.black100))
        }
        requireView().findViewById<TextView>(R.id.emptyGroupNameError).visibility = if (showError) View.VISIBLE else View.GONE
        requireView().findViewById<EmojiAppCompatEditText>(R.id.groupNameEditText).backgroundTintList = if (showError) ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.contrast)) else ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.black70))
    }

    private fun showMinimumNumberOfUsersError(showError: Boolean) {
        // The message is set again on every call, whether the error is being shown or hidden.
        requireView().findViewById<TextView>(R.id.membersError).text = getString(R.string.messages_you_need_at_least_3_users)
        requireView().findViewById<TextView>(R.id.membersError).visibility = if (showError) View.VISIBLE else View.GONE
    }
}
