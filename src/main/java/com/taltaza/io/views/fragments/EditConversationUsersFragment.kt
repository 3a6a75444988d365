/*
 * Shows a checkable, searchable list of users for a group conversation and records which ones are
 * ticked. Users come from the shared view model's availableUsers and go into the adapter. A copy
 * is kept so the search box can filter first and last names against it. Check callbacks from the
 * adapter add users to or remove them from a local list. The next button hands that list to the
 * view model and then asks the host activity to show the group settings view.
 */
package com.taltaza.io.views.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.taltaza.io.R
import com.taltaza.io.adapter.SelectableConversationUserAdapter
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.getPrimaryColorUnlessItsWhite
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.viewmodel.EditGroupConversationViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.EditConversationActivity
import kotlinx.android.synthetic.main.fragment_edit_conversation_users.*

class EditConversationUsersFragment: Fragment(), SelectableConversationUserAdapter.CheckListener {

    // Scoped to the host activity, so the instance is shared with the activity's other screens; it
    // is null if the fragment has no activity when first read.
    private val viewModel: EditGroupConversationViewModel? by lazy {
        activity?.let {
            ViewModelProvider(
                it,
                ViewModelFactory.getInstance(it)
            ).get(EditGroupConversationViewModel::class.java)
        }
    }
    private var adapter: SelectableConversationUserAdapter? = null
    // Users ticked on this screen: checking appends a user, and unchecking removes the first equal
    // entry.
    private val usersToAdd = mutableListOf<ConversationUser>()
    // The full list from the last emission, kept so search can refilter it; it is null until the
    // first emission, and until then search does nothing.
    private var usersFromApi: List<ConversationUser>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_conversation_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must run before the observer is registered, because the observer feeds the adapter
        // created here.
        setUpUsersList()
        viewModel?.availableUsers?.observeNonNull(this) { availableUsers ->
            adapter?.setUsers(availableUsers)
            adapter?.notifyDataSetChanged()
            usersFromApi = availableUsers
        }

        // The selection is stored in the view model before the switch; the cast requires the host
        // to be EditConversationActivity.
        nextButton?.setOnClickListener {
            saveSelectedUsers()
            (activity as EditConversationActivity).openGroupSettingsView()
        }

        val theme = context?.let { getGraph(it)?.userPrefs?.course?.theme }
        val themeColor = context?.let { theme?.getPrimaryColorUnlessItsWhite(it, R.color.primary) }
        // Without a theme color, the button keeps the tint from its layout.
        themeColor?.let { nextButton.backgroundTintList = ColorStateList.valueOf(it) }

        search?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means whitespace-only input counts as empty and restores the full list.
                filterListOfUsers(s.toString().trim())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // An example: the term "an" keeps users whose first or last name contains it ignoring case,
    // such as "Anna" or "Jordan"; an empty term shows everyone.
    private fun filterListOfUsers(searchTerm: String) {
        usersFromApi?.let { allUsers ->
            when {
                searchTerm.isNotEmpty() -> {
                    adapter?.setUsers(
                        allUsers.filter { user ->
                            userIncludesSearchTerm(user, searchTerm)
                        }.toMutableList()
                    )
                }
                else -> {
                    adapter?.setUsers(allUsers.toMutableList())
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun userIncludesSearchTerm(user: ConversationUser, searchTerm: String) =
        user.firstName.contains(searchTerm, true)
                || user.lastName.contains(searchTerm, true)

    override fun onChecked(item: ConversationUser, isChecked: Boolean) {
        if (isChecked) usersToAdd.add(item)
        else usersToAdd.remove(item)
    }

    private fun setUpUsersList() {
        adapter = SelectableConversationUserAdapter(requireContext(), this)
        usersList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        usersList.adapter = adapter
        // Pre-marks, by id, the users already in the view model's new member list; an empty list
        // is passed when it has no value yet.
        adapter?.setAlreadySelectedUsers(viewModel?.newListOfUsers?.value?.map { it.id }?.toMutableList() ?: mutableListOf())
    }

    private fun saveSelectedUsers() {
        viewModel?.addSelectedUsers(usersToAdd)
    }
}
