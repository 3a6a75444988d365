/*
 * Shows the user's conversations, split into active and archived lists, and keeps them current
 * from two sources: the view model's conversation stream and live events on a private push
 * channel. Each emission from the view model is sorted newest first and cached as two lists. The
 * search field and the archive toggle re-filter whichever cache is in use and hand the result to
 * the adapter. Once the view model reports a channel id, the fragment subscribes to that channel
 * and applies each event straight to the adapter. Actions chosen in the activity's bottom sheet
 * reach the fragment through a shared view model, are forwarded to this fragment's view model and
 * are then reset.
 */
package com.taltaza.io.views.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taltaza.io.R
import com.taltaza.io.adapter.ConversationPreviewAdapter
import com.taltaza.io.adapter.viewHolder.ConversationViewHolder
import com.taltaza.io.extensions.observeNonNull
import com.taltaza.io.getGraph
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.pusher.ChannelEvent
import com.taltaza.io.viewmodel.MessagingViewModel
import com.taltaza.io.viewmodel.SharedMessagingViewModel
import com.taltaza.io.viewmodel.ViewModelFactory
import com.taltaza.io.views.activities.ConversationActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.TutorialActivity
import com.taltaza.io.views.activities.TutorialType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MessagingFragment : Fragment(), ConversationPreviewAdapter.ClickListener, ConversationPreviewAdapter.LongPressListener {

  /**
   * Non-archived conversations from the last emission, newest first; null until the first emission
   * arrives.
   */
  private var conversationsFromApi: MutableList<Conversation>? = null
  /**
   * Archived conversations from the same emission, in the same order.
   */
  private var archivedConversationsFromApi: MutableList<Conversation>? = null
  /**
   * Set from the first channel id only; it blocks a second subscription and names the channel to
   * unsubscribe from in onDestroy.
   */
  private var privateNotificationsChannelId: String? = null
  /**
   * Chooses which cache the search filter and the observer show.
   */
  private var showingArchivedConversations: Boolean = false
  /**
   * Holds the connection and channel subscriptions so onDestroy can clear them.
   */
  private val disposables = CompositeDisposable()

  private val viewModel: MessagingViewModel by lazy {
    ViewModelProviders.of(this, ViewModelFactory.getInstance(requireContext())).get(MessagingViewModel::class.java)
  }

  /**
   * Scoped to the activity, so the activity and this fragment see the same instance; null when the
   * fragment has no activity.
   */
  private val sharedViewModel: SharedMessagingViewModel? by lazy {
    activity?.let {
      ViewModelProviders.of(it, ViewModelFactory.getInstance(it)).get(SharedMessagingViewModel::class.java)
    }
  }

  /**
   * The fragment is both the click listener and the long-press listener.
   */
  private val adapter = ConversationPreviewAdapter({ ConversationViewHolder(it) }, this, this)

  /**
   * Only an explicit false counts as unseen, so null is treated as seen. For example, [true, null,
   * false] gives true, and an empty or null list gives false.
   */
  private fun areThereNewMessages(conversations: List<Conversation>?): Boolean {
    var areThereNewMessages = false
    if (conversations != null && conversations.isNotEmpty()) {
      conversations.map {
        if (it.lastMessageSeen == false)
          areThereNewMessages = true
      }
    }
    return areThereNewMessages
  }

  /**
   * Opens the tutorial only when the organization flag is true and the user hasn't seen it yet. It
   * is marked seen right after starting, so it opens at most once.
   */
  private fun checkIfTutorialIsNeeded() {
    val tutorialType = TutorialType.Messages
    val hasUserSeenMessagesTutorial = viewModel.hasUserSeenMessagesTutorial()
    var isMessageTutorialVisible = false
    context?.getGraph()?.userPrefs?.organization?.run {
      isMessageTutorialVisible = showMessageTutorial ?: false
    }
    if (isMessageTutorialVisible && !hasUserSeenMessagesTutorial) {
      startActivity(Intent(requireContext(), TutorialActivity(tutorialType)::class.java))
      viewModel.setUserHasSeenMessagesTutorial(true)
    }
  }

  /**
   * Matches ignore case and the first hit returns. For example, the term "ann" matches a user
   * whose last name is "Hanna".
   */
  private fun conversationIncludesSearchTerm(conversation: Conversation, searchTerm: String): Boolean {
    // We search for conversation name
    conversation.name?.let {
      if (it.contains(searchTerm, true)) {
        return true
      }
    }
    // We search for users in conversation
    conversation.users.let { users ->
      for (user in users) {
        if (user.firstName.contains(searchTerm, true) || user.lastName.contains(searchTerm, true)) {
          return true
        }
        // We search for job title if person doesn't match
        user.jobTitle?.let {
          if (it.contains(searchTerm, true)) {
            return true
          }
        }
      }
    }
    return false
  }

  private fun filterListOfConversations(searchTerm: String) {
    // Picks the cache for the current mode.
    val conversations = if (showingArchivedConversations) {
      archivedConversationsFromApi
    } else {
      conversationsFromApi
    }
    // With a null cache nothing happens, so the adapter keeps what it already shows.
    conversations?.run {
      // An empty term restores the whole cache.
      val filteredConversations = if (searchTerm.isEmpty()) conversations else {
        filter { conversationIncludesSearchTerm(it, searchTerm) }.toMutableList()
      }
      // The adapter receives a new list, so its later edits leave the cache untouched.
      adapter.setItems(filteredConversations.toMutableList())
    }
  }

  override fun onConversationClicked(conversation: Conversation) {
    // The conversation is passed under the key "arg_conversation".
    startActivity(Intent(activity, ConversationActivity()::class.java).apply {
      this.putExtra("arg_conversation", conversation)
    })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_messaging, container, false)

  override fun onDestroy() {
    super.onDestroy()
    disposables.clear()
    // Only unsubscribes if a channel was subscribed; the result is only logged.
    privateNotificationsChannelId?.let {
      context?.getGraph()?.messagingService?.pusher?.unsubscribeFromChannel(it)
        ?.subscribeOn(Schedulers.io())
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribe {
          Log.d("PUSHER", "unsubscribed from private notifications channel: $it")
        }
    }
  }

  override fun onLongPress(conversation: Conversation) {
    // Without a messages user id, the long press does nothing.
    val messagesUserId = context?.getGraph()?.userPrefs?.user?.messagesUserId ?: return
    // The bottom sheet offers removal only when this user is the admin and the conversation isn't
    // already removed.
    val isUserAdminOfRemovableConversation = conversation.adminIsUser(messagesUserId) && !conversation.isRemoved
    (activity as? MainActivity)?.showMessagesBottomSheet(isUserAdminOfRemovableConversation, conversation)
  }

  override fun onResume() {
    super.onResume()
    // Requests the list again each time the fragment resumes; the result arrives through the
    // observer in subscribeMessagingViewModel.
    viewModel.getConversations()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // The spinner stays on until the first conversations emission turns it off.
    requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = true
    requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.setOnRefreshListener {
      viewModel.getConversations()
    }

    // The adapter gets the user id before any items reach it.
    context?.getGraph()?.userPrefs?.user?.messagesUserId?.let {
      adapter.setUserId(it)
    }

    setupRecyclerView()
    subscribeMessagingViewModel()
    subscribeSharedViewModel()

    requireView().findViewById<EditText>(R.id.search)?.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
      ) {
      }

      override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
      ) {
        // Each change re-filters using the trimmed text, so "  bob " searches for "bob".
        filterListOfConversations(s.toString().trim())

        // Typing at the start of the field without removing text logs a search analytics event.
        if (start == 0 && before == 0) context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return, "search_message")
      }
    })


    // A touch on the right drawable of the search field opens the archived conversations.
    requireView().findViewById<EditText>(R.id.search)?.setOnTouchListener { v, event ->
      if (v is EditText) {
        // A touch counts as a drawable tap when its x lies in the right padding area, which
        // includes the end drawable.
        if (event.x >= (v.width - v.totalPaddingRight)) {
          // The archive view opens only on release.
          if(event.action == MotionEvent.ACTION_UP) {
            showArchivedConversations()
          }
          // Down events in that area are consumed, so the field gets no focus from them and the
          // following up event still comes here.
          return@setOnTouchListener true
        }
      }
      // Touches elsewhere fall through, so normal text editing works.
      return@setOnTouchListener false
    }

    setupDrawableTintForAncientPhones()
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    // Checks the tutorial only when the fragment becomes visible while attached.
    if (isVisibleToUser && isAdded) checkIfTutorialIsNeeded()
  }

  private fun processEvent(event: ChannelEvent) {
    view?.findViewById<ConstraintLayout>(R.id.emptyMessagesContainer)?.let {
      // Any event means the list has content, so the empty panel is hidden.
      if (it.visibility == View.VISIBLE) it.visibility = View.GONE
    }
    // Events with unknown names change nothing here but still update the tabs and scroll.
    when (event.eventName) {
      NEW_CONVERSATION_EVENT -> processNewConversationEvent(event)
      NEW_GROUP_CONVERSATION_EVENT -> processNewGroupConversationEvent(event)
      NEW_MESSAGE_EVENT -> processNewMessageEvent(event)
      NEW_GROUP_MESSAGE_EVENT -> processNewGroupMessageEvent(event)
      MEMBER_REMOVED_FROM_GROUP -> processMemberRemovedFromGroup(event)
    }
    // With the whole list on screen, the cached list takes the change too, so a later search
    // filters it.
    if (!showingArchivedConversations && view?.findViewById<EditText>(R.id.search)?.text.isNullOrBlank()) conversationsFromApi = adapter.items.toMutableList()
    (activity as? MainActivity)?.updateTabs(true)
    scrollTopConversations()
  }

  private fun processMemberRemovedFromGroup(event: ChannelEvent) {
    // Each handler passes the event's raw data to the adapter, which changes its own items.
    adapter.removeConversation(event.data)
  }

  private fun processNewConversationEvent(event: ChannelEvent) {
    adapter.addNewConversation(event.data)
  }

  private fun processNewGroupConversationEvent(event: ChannelEvent) {
    adapter.addNewGroupConversation(event.data)
  }

  private fun processNewGroupMessageEvent(event: ChannelEvent) {
    adapter.updateAlreadyExistingConversation(event.data)
  }

  private fun processNewMessageEvent(event: ChannelEvent) {
    adapter.updateAlreadyExistingConversation(event.data)
  }

  private fun scrollTopConversations() {
    // Runs 1000 ms later on the main looper; if the view is gone by then, nothing happens.
    Handler().postDelayed({
      view?.findViewById<RecyclerView>(R.id.conversationsList)?.smoothScrollToPosition(0)
    }, 1000)
  }

  private fun setupDrawableTintForAncientPhones() {
    // Below API 23 (M), both drawables are tinted in code.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      val searchIcon = requireContext().run {
        ContextCompat.getDrawable(requireContext(), R.drawable.ic_search)?.apply {
          DrawableCompat.setTint(this, ContextCompat.getColor(requireContext(), R.color.black30))
        }
      }
      val filterIcon = requireContext().run {
        ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_list)?.apply {
          DrawableCompat.setTint(this, ContextCompat.getColor(requireContext(), R.color.black30))
        }
      }
      // The search icon goes at the start and the filter icon at the end; the filter icon is the
      // area the touch listener watches.
      requireView().findViewById<EditText>(R.id.search).setCompoundDrawablesRelativeWithIntrinsicBounds(searchIcon, null, filterIcon, null)
    }
  }

  private fun setupRecyclerView() {
    requireView().findViewById<RecyclerView>(R.id.conversationsList).setHasFixedSize(false)
    requireView().findViewById<RecyclerView>(R.id.conversationsList).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    requireView().findViewById<RecyclerView>(R.id.conversationsList).adapter = adapter
    // A change duration of 0 turns off the change animation when an existing row is updated.
    requireView().findViewById<RecyclerView>(R.id.conversationsList).itemAnimator?.changeDuration = 0
  }

  private fun showArchivedConversations() {
    // Opens only once; a second tap while the archive view is already shown does nothing.
    if (!showingArchivedConversations) {
      showingArchivedConversations = true
      requireView().findViewById<ConstraintLayout>(R.id.archivedConversationsTag).visibility = View.VISIBLE
      requireView().findViewById<ImageView>(R.id.archivedConversationsCancelButton)?.setOnClickListener {
        // The cancel button returns to active conversations and keeps the current search term.
        showingArchivedConversations = false
        requireView().findViewById<ConstraintLayout>(R.id.archivedConversationsTag).visibility = View.GONE
        filterListOfConversations(requireView().findViewById<EditText>(R.id.search).text.toString().trim())
        context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return@setOnClickListener, "close_archived_list")
      }
      // Re-filters the archived cache with the current search text.
      filterListOfConversations(requireView().findViewById<EditText>(R.id.search).text.toString().trim())
      context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return, "see_archived_list")
    }
  }

  private fun subscribeMessagingViewModel() {
    // Tied to the view lifecycle, so the observer stops when the view is destroyed.
    viewModel.conversations.observeNonNull(viewLifecycleOwner) { conversations ->
      if (requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
      }
      // Sorts by the last message time, falling back to the creation time. For example, A with
      // last message at 200 and B with none, created at 300, sort as B, A.
      val sortedConversations = conversations.sortedByDescending {
        it.lastMessageTimestamp?.run { this } ?: it.creationTimestamp
      }
      // Both caches are rebuilt on each emission, replacing any changes that events made to the
      // adapter.
      conversationsFromApi = sortedConversations.filter { !it.isArchived }.toMutableList()
      archivedConversationsFromApi = sortedConversations.filter { it.isArchived }.toMutableList()

      val conversationsToShow = if (showingArchivedConversations) archivedConversationsFromApi else conversationsFromApi
      conversationsToShow?.run {
        val items = this.toMutableList()
        // The adapter gets its own copy of the list.
        adapter.setItems(items)
        // If the conversations come empty from the server, we show the empty panel
        if (items.isEmpty()) {
          requireView().findViewById<ConstraintLayout>(R.id.emptyMessagesContainer).visibility = View.VISIBLE
        }
        else {
          requireView().findViewById<ConstraintLayout>(R.id.emptyMessagesContainer).visibility = View.GONE
          // We update the tabs depending on whether there are new messages.
          (activity as? MainActivity)?.updateTabs(areThereNewMessages(items))
        }
      }
    }

    // Tied to the fragment lifecycle, not the view, and only the first channel id subscribes.
    viewModel.privateNotificationsChannel.observeNonNull(this) { channelId ->
      if (privateNotificationsChannelId == null) {
        privateNotificationsChannelId = channelId
        subscribeToPrivateNotificationsChannel(channelId)
      }
    }

    // Initial fetch; onResume requests the list as well.
    viewModel.getConversations()
  }

  private fun subscribeSharedViewModel() {
    // Each shared action is forwarded, logged to analytics and reset; if there is no context, the
    // handler returns right after forwarding.
    sharedViewModel?.archiveConversation?.observeNonNull(this) {
      viewModel.removeConversationFromMyList(it)
      context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return@observeNonNull, "remove_my_conversation")
      sharedViewModel?.resetArchiveConversation()
    }
    sharedViewModel?.deleteGroup?.observeNonNull(this) {
      viewModel.deleteGroup(it)
      context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return@observeNonNull, "remove_group")
      sharedViewModel?.resetDeleteGroup()
    }
    sharedViewModel?.restoreConversation?.observeNonNull(this) {
      viewModel.restoreConversationToMyList(it)
      context?.getGraph()?.analyticsService?.logAnalyticsEvent(context ?: return@observeNonNull, "restore_archived_conversation")
      sharedViewModel?.resetRestoredConversation()
    }
  }

  @SuppressLint("CheckResult")
  private fun subscribeToPrivateNotificationsChannel(channelId: String) {
    context?.getGraph()?.messagingService?.pusher?.observeConnection()
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe({
        Log.d("PUSHER", "onConnectionStateChanged: $it")
      }, {
        Log.d("PUSHER", "onError: ${it.message}")
      })?.let { disposables.add(it) }
    // Listens for the five event names that processEvent dispatches on, and delivers each event on
    // the main thread.
    context?.getGraph()?.messagingService?.pusher?.subscribePrivateChannel(
      channelId,
      NEW_CONVERSATION_EVENT,
      NEW_GROUP_CONVERSATION_EVENT,
      NEW_MESSAGE_EVENT,
      NEW_GROUP_MESSAGE_EVENT,
      MEMBER_REMOVED_FROM_GROUP
    )
      ?.subscribeOn(Schedulers.io())
      ?.observeOn(AndroidSchedulers.mainThread())
      ?.subscribe({
        processEvent(it)
      }, {
        Log.d("PUSHER", "onError: ${it.message}")
      })?.let { disposables.add(it) }
  }

  companion object {
    /**
     * These strings must match the event names sent on the channel.
     */
    const val NEW_CONVERSATION_EVENT = "new_conversation"
    const val NEW_GROUP_CONVERSATION_EVENT = "new_group_conversation"
    const val NEW_MESSAGE_EVENT = "new_message_notification"
    const val NEW_GROUP_MESSAGE_EVENT = "new_group_message_notification"
    const val MEMBER_REMOVED_FROM_GROUP = "member_removed_from_group"

    /**
     * Creates a fragment with no arguments.
     */
    fun newInstance() = MessagingFragment()
  }
}
