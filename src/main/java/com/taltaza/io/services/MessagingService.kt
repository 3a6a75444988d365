/*
 * Forwards messaging operations to ApiInterface. Each method passes its arguments straight to one
 * API call and hands the resulting Response to the caller's completion unchanged, so results and
 * errors arrive exactly as the API layer produced them. Group create, update and delete, fetching
 * conversations, messages and users, archiving and sending all follow this pattern.
 * markMessageAsSeen is the one call with no completion. A ReactivePusher for real-time events is
 * built on demand from the same api.
 */
package com.taltaza.io.services

import com.taltaza.io.PUSHER_API_KEY
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.models.NewGroupResponse
import com.taltaza.io.models.Response
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.MessageRequest
import com.taltaza.io.models.messages.MessageResponse
import com.taltaza.io.models.messages.MessagesResponse
import com.taltaza.io.models.messages.UserConversationsResponse
import com.taltaza.io.services.pusher.ReactivePusher

class MessagingService(
        val api: ApiInterface,
        val userPrefs: UserPrefsInterface
) {

    /**
     * Created only on first access, from PUSHER_API_KEY and the shared api. Every later read of
     * this property reuses that same instance.
     */
    val pusher: ReactivePusher by lazy {
        ReactivePusher(PUSHER_API_KEY, api)
    }

    fun createGroupConversation(groupName: String, members: List<Long>, groupAvatarPath: String, contentType: String, completion: (Response<NewGroupResponse>) -> Unit) {
        api.createGroupConversation(groupName, members, groupAvatarPath, contentType) {
            completion(it)
        }
    }

    fun deleteGroup(conversationId: Long, completion: (Response<Any>) -> Unit) {
        api.removeConversation(conversationId) {
            completion(it)
        }
    }

    fun getConversation(conversationId: Long, completion: (Response<MessagesResponse>) -> Unit) {
        api.getConversationMessages(conversationId) {
            completion(it)
        }
    }

    fun getConversationWithUser(messagesId: Long, completion: (Response<Conversation>) -> Unit) {
        api.getConversationWithUser(messagesId) {
            completion(it)
        }
    }

    fun getConversations(completion: (Response<UserConversationsResponse>) -> Unit) {
        api.getConversations {
            completion(it)
        }
    }

    fun getUsers(completion: (Response<List<ConversationUser>>) -> Unit) {
        api.getConversationUsers {
            completion(it)
        }
    }

    /**
     * The API callback is empty, so the caller gets no signal of success or failure. groupId may
     * be null and is passed through as given.
     */
    fun markMessageAsSeen(messageId: Long, groupId: Long?) {
        api.markMessageAsSeen(messageId, groupId) { }
    }

    /**
     * Archives rather than deletes by setting the archived flag to true for this id.
     * restoreConversation reverses it by sending false.
     */
    fun removeConversationFromMyList(conversationId: Long, completion: (Response<Any>) -> Unit) {
        api.setArchivedStatus(conversationId, true ) {
            completion(it)
        }
    }

    fun restoreConversation(conversationId: Long, completion: (Response<Any>) -> Unit) {
        api.setArchivedStatus(conversationId, false ) {
            completion(it)
        }
    }

    fun sendMessage(message: MessageRequest, completion: (Response<MessageResponse>) -> Unit) {
        api.sendConversationMessage(message) {
            completion(it)
        }
    }

    fun setUserHasSeenTutorial(completion: (Response<Any>) -> Unit) {
        api.markMessageTutorialAsSeen {
            completion(it)
        }
    }

    /**
     * Every nullable argument, null included, is forwarded as-is, so how a null field is treated
     * is left to the API.
     */
    fun updateGroupConversation(groupId: Long, newGroupName: String?, newGroupAvatar: String?, newGroupAvatarContentType: String?, newListOfUsers: List<Long>?, completion: (Response<Any>) -> Unit) {
        api.updateGroupConversation(
                groupId,
                newGroupName,
                newGroupAvatar,
                newGroupAvatarContentType,
                newListOfUsers) {
            completion(it)
        }
    }
}
