/*
 * Keeps an editable copy of a group conversation's name, avatar and active participant list, and
 * on save sends only the fields that differ from the stored original to MessagingService.
 * setOldGroupConversation must run first, or updateGroupConversation returns without doing
 * anything. One-shot events report which fields changed, how many users were added or removed, and
 * when saving finished, including the no-change case where no request is sent.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData

import com.taltaza.io.models.Response
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.services.MessagingService
import com.taltaza.io.util.SingleLiveEvent
import com.taltaza.io.viewmodel.base.RxViewModel

class EditGroupConversationViewModel(val messagingService: MessagingService): RxViewModel() {
    /**
     * Original conversation that updateGroupConversation compares against; null until
     * setOldGroupConversation is called.
     */
    private val previousState: MutableLiveData<Conversation> = MutableLiveData()

    val newName: MutableLiveData<String> = MutableLiveData()
    val newAvatar: MutableLiveData<String> = MutableLiveData()
    private val newAvatarContentType: MutableLiveData<String> = MutableLiveData()
    val newListOfUsers: MutableLiveData<List<ConversationUser>> = MutableLiveData()
    val availableUsers: MutableLiveData<List<ConversationUser>> = MutableLiveData()

    val updatedGroupConversation: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val finishedSavingConversation: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val groupNameWasUpdated: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val groupAvatarWasUpdated: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val participantsListWasUpdated: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val numberOfAddedUsers: SingleLiveEvent<Int> = SingleLiveEvent()
    val numberOfRemovedUsers: SingleLiveEvent<Int> = SingleLiveEvent()
    val usersWereAdded: SingleLiveEvent<Boolean> = SingleLiveEvent()

    fun setNewGroupName(groupName: String){
        if(groupName != newName.value) {
            newName.value = groupName
        }
    }

    fun setNewGroupListOfUsers(list: List<ConversationUser>){
        this.newListOfUsers.value = list
    }

    fun setOldGroupConversation(conversation: Conversation){
        previousState.value = conversation
        newName.value = conversation.name
        newAvatar.value = conversation.image
        // Users with isRemoved == true are dropped, so editing starts from active members only; a
        // null isRemoved counts as active.
        newListOfUsers.value = conversation.users.filterNot { it.isRemoved == true }.toList()
    }

    fun setNewAvatar(groupAvatarPath: String){
        newAvatar.value = groupAvatarPath
    }

    fun setNewAvatarContentType(contentType: String){
        newAvatarContentType.value = contentType
    }

    /**
     * If newListOfUsers is still null the list stays null, yet usersWereAdded still fires for a
     * non-empty input.
     */
    fun addSelectedUsers(usersToAdd: List<ConversationUser>){
        val newUsers = newListOfUsers.value?.toMutableList()
        newUsers?.addAll(usersToAdd)
        newListOfUsers.value = newUsers

        if(usersToAdd.isNotEmpty()){
            usersWereAdded.value = true
        }
    }

    fun updateGroupConversation() {
        val oldConversation = previousState.value ?: return
        val id = oldConversation.id ?: return

        val groupName = if(newName.value != oldConversation.name) {
            groupNameWasUpdated.value = true
            newName.value
        }  else {
            null
        }

        // The content type is sent only with a changed avatar and may be null if
        // setNewAvatarContentType was never called.
        val (groupAvatar, groupAvatarType) = if(newAvatar.value != oldConversation.image) {
            groupAvatarWasUpdated.value = true
            newAvatar.value to newAvatarContentType.value
        } else {
            Pair(null, null)
        }

        val oldActiveUsers = oldConversation.users.filterNot { it.isRemoved == true }
        // List equality is order-sensitive, so reordering the same users counts as a change; old
        // [A,B,C] and new [B,C,D] give 1 removed (A) and 1 added (D).
        val groupUsers = if(newListOfUsers.value != oldActiveUsers) {
            // A null new list ends the save silently, with no request and no finished event.
            val newerUsersList = newListOfUsers.value ?: return
            val removedUsers = oldActiveUsers.filterNot { newerUsersList.contains(it) }.toList()
            numberOfRemovedUsers.value = removedUsers.size

            val addedUsers = newerUsersList.filterNot { oldActiveUsers.contains(it) }.toList()
            numberOfAddedUsers.value = addedUsers.size
            participantsListWasUpdated.value = true
            // The full new list of ids is sent, not just the added or removed users.
            newListOfUsers.value?.map { it.id }
        } else {
            null
        }

        // With nothing changed, saving finishes at once without a network call.
        if (groupName == null && groupAvatar == null && groupUsers == null){
            finishedSavingConversation.value = true
            return
        }

        // On an error response neither event fires, though the per-field flags above were already
        // raised.
        messagingService.updateGroupConversation(id, groupName, groupAvatar, groupAvatarType, groupUsers) { response ->
            if (response.error == null) {
                updatedGroupConversation.value = true
                finishedSavingConversation.value = true
            }
        }
    }

    fun getAvailableUsers() {
        messagingService.getUsers { response ->
            if (response.data != null) {
                availableUsers.value = response.data
            }
        }
    }

}
