/*
 * Lets the user name a new group conversation, review and remove the participants passed in
 * through the arguments, optionally crop an avatar, and submit the group. newInstance packs the
 * users into the arguments, and onViewCreated copies them once into selectedUsers, shows them in a
 * four-column grid and wires the submit and avatar buttons. A successful crop in onActivityResult
 * stores the avatar URI and file path. The submit handler later sends these to MessagingViewModel
 * with the name and user ids, then observes newConversation to open ConversationActivity.
 */
package com.taltaza.io.views.fragments

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager

import com.taltaza.io.R
import com.taltaza.io.adapter.SelectedConversationUsersAdapter
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.getPrimaryColorUnlessItsWhite
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.viewmodel.MessagingViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.ConversationActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

import kotlinx.android.synthetic.main.fragment_group_conversation_settings.*

class GroupConversationSettingsFragment : Fragment(), SelectedConversationUsersAdapter.UnselectListener {

    // Created in setupSelectedUsersGrid and null before that, which is why it is reached through
    // safe calls.
    private var selectedUsersAdapter: SelectedConversationUsersAdapter? = null
    // Resolved on first use through requireContext, so the first access must happen while the
    // fragment is attached; here that is the submit click.
    private val viewModel by lazy {
        ViewModelProviders.of(
                this,
                ViewModelFactory.getInstance(requireContext())
        )[MessagingViewModel::class.java]
    }

    // Participants shown in the grid; getStateVars fills it from ARG_USERS.
    private var selectedUsers: MutableList<ConversationUser> = mutableListOf()
    // Guards getStateVars so the argument users are appended only once per instance; without it a
    // recreated view would add them again and duplicate every participant.
    private var stateVarsRead = false
    // Set on the first valid submit so that repeated taps do not send further create requests or
    // register further observers.
    private var creationIsInProgress = false
    // Stays Uri.EMPTY until a crop succeeds; submit reads it only to look up the MIME type.
    private var groupAvatarUri: Uri = Uri.EMPTY
    // Empty until a crop, and null when the cropper could not resolve a file path; submit turns
    // null into an empty string.
    private var uriImagePath: String? = ""

    private fun getStateVars() {
        if (stateVarsRead) return
        stateVarsRead = true
        arguments?.getParcelableArray(ARG_USERS)?.forEach { selectedUsers.add(it as ConversationUser) }
    }

    private fun setupSelectedUsersGrid() {
        selectedUsersAdapter = SelectedConversationUsersAdapter(requireContext(), this)
        selectedUsersRecyclerView.adapter = selectedUsersAdapter
        // Four columns, so for example six participants take two rows.
        selectedUsersRecyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        selectedUsersAdapter?.users = selectedUsers
        selectedUsersAdapter?.notifyDataSetChanged()
        participantsHeader?.text = String.format(getString(R.string.create_group_conversation_participants_header), selectedUsers.size)
    }

    companion object {
        /**
         * Users travel as a parcelable array under ARG_USERS, and getStateVars casts each element
         * back to ConversationUser.
         */
        fun newInstance(users: List<ConversationUser>): GroupConversationSettingsFragment {
            return GroupConversationSettingsFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray(ARG_USERS, users.toTypedArray())
                }
            }
        }

        const val ARG_USERS: String = "arg_users"
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_group_conversation_settings, container, false)
    }

    // Switches the name header and the field underline to the contrast color on error, and back to
    // black100 and black70 when cleared.
    private fun showEmptyGroupNameError(showError: Boolean) {
        groupNameHeader?.setTextColor(
            if (showError) {
                ContextCompat.getColor(requireContext(), R.color.contrast)
            } else ContextCompat.getColor(requireContext(), R.color.black100)
        )
        emptyGroupNameError.isVisible = showError
        groupNameEditText.backgroundTintList = ColorStateList.valueOf(
                if (showError) {
                    ContextCompat.getColor(requireContext(), R.color.contrast)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.black70)
                }
        )
    }

    // One message covers both zero and one participant.
    private fun showEmptyMembersError(showError: Boolean) {
        membersError.text = getString(R.string.messages_you_need_at_least_2_users)
        membersError.isVisible = showError
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Appends the argument users to selectedUsers once per fragment instance, so a recreated
        // view keeps the current selection.
        getStateVars()
        setupSelectedUsersGrid()
        nextStepButton?.setOnClickListener {
            val name = groupNameEditText.text.toString()
            val usersList = selectedUsers.map { it.id }.toList()
            // The name is checked first, so an empty name shows only the name error. With a name
            // such as "Team" and zero or one user id, the members error appears and the name error
            // is cleared; only two or more ids reach creation.
            when {
                name.trim().isEmpty() -> {
                    showEmptyGroupNameError(true)
                }
                usersList.isEmpty() -> {
                    showEmptyMembersError(true)
                    showEmptyGroupNameError(false)
                }
                usersList.size == 1 -> {
                    showEmptyMembersError(true)
                    showEmptyGroupNameError(false)
                }
                else -> {
                    if (creationIsInProgress.not()) {
                        creationIsInProgress = true
                        // A group without a cropped avatar is sent with an empty path.
                        val imagePath = uriImagePath ?: ""

                        // Falls back to JPEG when the avatar type can't be resolved
                        val mimeType = requireActivity().contentResolver.getType(groupAvatarUri) ?: "image/jpeg"

                        viewModel.createGroupConversation(name, usersList, imagePath, mimeType)

                        // Registered on the view lifecycle after the request, so it is dropped
                        // when the view is destroyed; each emitted conversation is passed to
                        // ConversationActivity as "arg_conversation".
                        viewModel.newConversation.observeNonNull(viewLifecycleOwner) {
                            startActivity(Intent(activity, ConversationActivity::class.java).apply {
                                putExtra("arg_conversation", it)
                            })
                        }
                        context?.let { context ->
                            context.getGraph()?.analyticsService?.logAnalyticsEvent(context, "create_group")
                        }
                    }
                }
            }
        }
        editPictureButton?.setOnClickListener {
            val context = requireContext()
            // Opens the cropper with guidelines shown on touch; passing this fragment delivers the
            // result to onActivityResult below.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .start(context, this)
        }

        // Tints the submit button from the course theme through getPrimaryColorUnlessItsWhite,
        // with R.color.primary passed in; without a theme the tint is left as it is.
        context?.getGraph()?.userPrefs?.course?.theme?.let { theme ->
            context?.let {
                nextStepButton.backgroundTintList =
                    ColorStateList.valueOf(theme.getPrimaryColorUnlessItsWhite(it, R.color.primary))
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled, and a cancelled or failed crop keeps any earlier avatar.
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // A null uriContent keeps the previous URI.
                    result?.uriContent?.let {
                        groupAvatarUri = it
                    }
                    uriImagePath = context?.let {
                        result?.getUriFilePath(it)
                    }
                    // Shows the cropped image center-cropped, with the grey person icon as a
                    // placeholder and a cross-fade.
                    Glide.with(this).load(result?.uriContent)
                        .apply(
                            RequestOptions().transform(CenterCrop())
                                .placeholder(R.drawable.ic_person_grey)
                        ).transition(DrawableTransitionOptions.withCrossFade())
                        .into(groupImage)
                    context?.let { context ->
                        context.getGraph()?.analyticsService?.logAnalyticsEvent(
                            context,
                            "select_group_avatar"
                        )
                    }
                }
            }
        }
    }

    // Removes the user from the adapter's list, then reads selectedUsers for the header count. The
    // members error shows at zero or one participants, so removing down to one from three shows
    // it, while keeping two leaves it hidden.
    override fun onUnselect(item: ConversationUser) {
        selectedUsersAdapter?.users?.remove(item)
        selectedUsersAdapter?.notifyDataSetChanged()
        participantsHeader?.text =
                String.format(getString(R.string.create_group_conversation_participants_header), selectedUsers.size)
        showEmptyMembersError(selectedUsers.isEmpty() || selectedUsers.size == 1)
    }
}
