/*
 * Carries a conversation id from one view to others through three single-shot events: a view calls
 * archiveConversation, restoreConversation or deleteGroup to post the id, and views observing the
 * matching field react. Each reset method posts null, so observers must treat null as no request.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel

import com.taltaza.io.util.SingleLiveEvent

/**
 * Acts as a "messenger" between different views for messaging features.
 */
class SharedMessagingViewModel : ViewModel() {
    val archiveConversation = SingleLiveEvent<Long?>()

    fun archiveConversation(conversationId: Long) {
        archiveConversation.value = conversationId
    }

    val restoreConversation = SingleLiveEvent<Long?>()

    fun restoreConversation(conversationId: Long) {
        restoreConversation.value = conversationId
    }

    val deleteGroup = SingleLiveEvent<Long?>()

    fun deleteGroup(conversationId: Long) {
        deleteGroup.value = conversationId
    }

    fun resetArchiveConversation() {
        archiveConversation.value = null
    }

    fun resetRestoredConversation() {
        restoreConversation.value = null
    }

    fun resetDeleteGroup() {
        deleteGroup.value = null
    }

}
