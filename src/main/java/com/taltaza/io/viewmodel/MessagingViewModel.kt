/*
 * Publishes messaging data to the UI through LiveData: each public call hands a request to the
 * messaging service and, in the callback, writes any returned data into one of the LiveData
 * fields. Calls that change the list (deleting a group, removing or restoring a conversation) edit
 * nothing locally. On success they re-fetch the whole list, which refreshes conversations and the
 * private notifications channel together. When a response carries no data, nothing is published,
 * so observers keep their last value. Tutorial state goes to the user service and is also reported
 * to the messaging service.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.services.MessagingService
import com.taltaza.io.services.UserService
import com.taltaza.io.viewmodel.base.RxViewModel
import com.taltaza.io.views.activities.TutorialType

import java.util.Date

class MessagingViewModel(val messagingService: MessagingService, val userService: UserService) : RxViewModel() {
    val newConversation = MutableLiveData<Conversation>()
    val conversations = MutableLiveData<List<Conversation>>()
    val users = MutableLiveData<List<ConversationUser>>()
    val privateNotificationsChannel = MutableLiveData<String>()

    fun createGroupConversation(groupName: String, members: List<Long>, groupAvatarPath: String, contentType: String) {
        // The Conversation is built locally from the creation response; only id, channel, name,
        // avatar and members come from it, and the remaining fields are nulls, false and the
        // current Date.
        messagingService.createGroupConversation(groupName, members, groupAvatarPath, contentType) { response ->
            response.data?.let { newGroupResponse ->
                val conversation = Conversation(
                        newGroupResponse.id,
                        newGroupResponse.pusherChannelId,
                        newGroupResponse.name,
                        newGroupResponse.avatarUrl,
                        response.data.members,
                        null,
                        null,
                        null,
                        null,
                        false,
                        Date())
                // Only set when the response has data, so a failed creation emits nothing to
                // observers.
                newConversation.value = conversation
            }
        }
    }

    fun deleteGroup(conversationId: Long) {
        messagingService.deleteGroup(conversationId) { response ->
            if (response.error == null) {
                // A success triggers a full reload rather than dropping the entry from the current
                // list.
                getConversations()
            }
        }
    }

    fun getConversations() {
        messagingService.getConversations { response ->
            response.data?.let {
                // The channel is assigned before the list, so observers reacting to conversations
                // already see the matching channel id.
                privateNotificationsChannel.value = it.privateNotificationsChannelId
                conversations.value = it.conversations
            }
        }
    }

    fun getUsers() {
        messagingService.getUsers { response ->
            response.data?.let {
                users.value = it
            }
        }
    }

    fun hasUserSeenMessagesTutorial(): Boolean {
        return userService.hasUserSeenTutorial(TutorialType.Messages)
    }

    fun removeConversationFromMyList(conversationId: Long) {
        messagingService.removeConversationFromMyList(conversationId) { response ->
            if (response.error == null) {
                getConversations()
            }
        }
    }

    fun restoreConversationToMyList(conversationId: Long) {
        messagingService.restoreConversation(conversationId) { response ->
            if (response.error == null) {
                getConversations()
            }
        }
    }

    fun setUserHasSeenMessagesTutorial(userHasSeenTutorial: Boolean) {
        userService.setUserHasSeenTutorial(userHasSeenTutorial, TutorialType.Messages)
        // The local flag is written first and the server callback is ignored, so the local state
        // holds even if the request fails.
        messagingService.setUserHasSeenTutorial { }
    }
}
