/*
 * Screen for choosing conversation participants. It loads users through MessagingViewModel and
 * keeps the full list sorted in usersFromApi. It shows that list, filtered by the search text, in
 * a vertical list, and mirrors every pick in a four-column grid. The two adapters stay in step
 * through the check and unselect callbacks, and the list adapter's selectedUsers ids decide what
 * the Next button hands to CreateConversationActivity.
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
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltaza.io.R
import com.taltaza.io.getGraph
import com.taltaza.io.adapter.SelectableConversationUserAdapter
import com.taltaza.io.adapter.SelectedConversationUsersAdapter
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.models.getPrimaryColorUnlessItsWhite
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.viewmodel.MessagingViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.CreateConversationActivity
import kotlinx.android.synthetic.main.fragment_select_conversation_users.*

class SelectConversationUsersFragment : Fragment(),
    SelectableConversationUserAdapter.CheckListener,
    SelectedConversationUsersAdapter.UnselectListener {

    private var selectableUsersAdapter: SelectableConversationUserAdapter? = null
    private var selectedUsersAdapter: SelectedConversationUsersAdapter? = null
    // Holds the full sorted result of the last load. Filtering always starts from this list, so
    // each keystroke re-filters everything rather than narrowing the previous result. It is null
    // until the first load, and searching before then changes nothing.
    private var usersFromApi: List<ConversationUser>? = null

    private val viewModel by lazy {
        ViewModelProviders.of(
            this,
            ViewModelFactory.getInstance(requireContext())
        ).get(MessagingViewModel::class.java)
    }

    // Keeps users whose first name, last name or job title contains the text, ignoring case. For
    // example, "ana" matches a last name of "Banana". Empty text restores the full list.
    private fun filterListOfUsers(newText: String) {
        if (newText.isNotEmpty()) {
            usersFromApi?.let {
                val usersAfterSearch = mutableListOf<ConversationUser>()

                for (user in it) {
                    val matchesSearch = user.firstName.contains(newText, ignoreCase = true)
                            || user.lastName.contains(newText, ignoreCase = true)
                            || user.jobTitle?.contains(newText, ignoreCase = true) == true

                    if (matchesSearch) usersAfterSearch.add(user)
                }

                selectableUsersAdapter?.setUsers(usersAfterSearch)
            }

        } else { if (usersFromApi != null) selectableUsersAdapter?.setUsers(usersFromApi!!) }
        // The refresh runs on every path, including when no list has been loaded yet.
        selectableUsersAdapter?.notifyDataSetChanged()
    }

    private fun setupSelectedUsersGrid() {
        selectedUsersAdapter = SelectedConversationUsersAdapter(requireContext(), this)
        selectedUsersRecyclerView.adapter = selectedUsersAdapter
        selectedUsersRecyclerView.layoutManager =
            GridLayoutManager(requireContext(), 4)
    }

    private fun setupUsersList() {
        selectableUsersAdapter = SelectableConversationUserAdapter(requireContext(), this)
        userList.adapter = selectableUsersAdapter
        userList.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        userList.setHasFixedSize(true)
    }

    // Updates the grid and the id set together; the Next button reads only the id set.
    override fun onChecked(item: ConversationUser, isChecked: Boolean) {
        if (isChecked) {
            selectedUsersAdapter?.addUser(item)
            selectableUsersAdapter?.selectedUsers?.add(item.id)
        } else {
            selectedUsersAdapter?.removeUser(item)
            selectableUsersAdapter?.selectedUsers?.remove(item.id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_select_conversation_users, container, false)

    // Called from the grid. Both adapters are refreshed so that the matching row in the list also
    // loses its check.
    override fun onUnselect(item: ConversationUser) {
        selectedUsersAdapter?.users?.remove(item)
        selectedUsersAdapter?.notifyDataSetChanged()
        selectableUsersAdapter?.selectedUsers?.remove(item.id)
        selectableUsersAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupUsersList()
        setupSelectedUsersGrid()

        // Observing with viewLifecycleOwner ties updates to the view's lifetime, so the nullable
        // views below are only touched while it exists.
        observeNonNull(viewModel.users, viewLifecycleOwner) {
            // The sort key is lowercased, so "bob" comes before "Carl".
            usersFromApi = it.sortedBy { user -> user.firstName.toLowerCase() }
            selectableUsersAdapter?.setUsers(usersFromApi!!)
            selectableUsersAdapter?.notifyDataSetChanged()

            loadingProgressView?.visibility = View.GONE
        }
        viewModel.getUsers()

        search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterListOfUsers(s.toString())
            }
        })

        nextStepButton?.setOnClickListener {
            selectableUsersAdapter?.selectedUsers?.let { users ->
                if (users.isNotEmpty()) {
                    // Map the selected ids back to the loaded users
                    val actualUsers = mutableListOf<ConversationUser>()
                    for (userId in users) {
                        // If no user list has been loaded, the id is skipped. The result follows
                        // the iteration order of selectedUsers.
                        val user = usersFromApi?.filter { it.id == userId.toLong() }?.first() ?: continue
                        actualUsers.add(user)
                    }

                    (activity as? CreateConversationActivity)?.usersSelected(actualUsers)
                }
            }
        }

        // The button is tinted with the course theme's color only when a course theme is set;
        // otherwise it keeps its layout tint.
        context?.getGraph()?.userPrefs?.course?.theme?.let {
            context?.let { ctx ->
                nextStepButton.backgroundTintList = ColorStateList.valueOf(
                    it.getPrimaryColorUnlessItsWhite(
                        ctx,
                        R.color.primary
                    )
                )
            }
        }
    }
}
