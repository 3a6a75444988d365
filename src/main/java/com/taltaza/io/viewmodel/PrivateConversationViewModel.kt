/*
 * Sends chat messages and loads a conversation through MessagingService, exposing results as
 * LiveData. Each public send method builds a MessageRequest with receiver type Group or User and a
 * body holding the target id, the text and, for attachments, a URL with a MIME type, then passes
 * it to sendMessageRequest. Only responses whose data is non-null are published: a sent message
 * through newConversation, a fetched conversation's messages through privateConversation.
 * markMessageAsSeen forwards to the service and reports no result.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData
import com.taltaza.io.models.messages.Message
import com.taltaza.io.models.messages.MessageRequest
import com.taltaza.io.models.messages.MessageRequestBody
import com.taltaza.io.models.messages.MessageResponse
import com.taltaza.io.services.MessagingService
import com.taltaza.io.util.SingleLiveEvent
import com.taltaza.io.viewmodel.base.RxViewModel

class PrivateConversationViewModel(val messagingService: MessagingService) : RxViewModel() {

    val privateConversation = MutableLiveData<List<Message>>()
    val newConversation = SingleLiveEvent<MessageResponse>()


    /**
     * A response with null data leaves newConversation untouched, so observers get no signal for a
     * send that returned nothing.
     */
    private fun sendMessageRequest(message: MessageRequest) {
        messagingService.sendMessage(message) {
            if (it.data != null) {
                newConversation.value = it.data
            }
        }
    }

    fun getConversationMessages(conversationId: Long) {
        messagingService.getConversation(conversationId) {
            if (it.data != null) {
                // The whole list is replaced with the fetched messages rather than merged with
                // what was shown before.
                this.privateConversation.value = it.data!!.messages
            }
        }
    }

    fun markMessageAsSeen(messageId: Long, groupId: Long?) {
        // groupId is passed through unchanged, including null.
        messagingService.markMessageAsSeen(messageId, groupId)
    }

    fun sendFileToGroup(message: String, fileUrl: String, groupId: Long) {
        // Files are always sent with the MIME type "application/pdf", whatever the URL points to.
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.Group, MessageRequestBody(groupId, message, fileUrl, "application/pdf")))
    }
    fun sendFileToUser(message: String, fileUrl: String, userId: Long) {
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.User, MessageRequestBody(userId, message, fileUrl, "application/pdf")))
    }
    fun sendMessageToGroup(message: String, groupId: Long) {
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.Group, MessageRequestBody(groupId, message)))
    }
    fun sendMessageToUser(message: String, userId: Long) {
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.User, MessageRequestBody(userId, message)))
    }

    fun sendPictureToGroup(message: String, pictureUrl: String, groupId: Long) {
        // Pictures are always labelled "image/jpeg", regardless of the actual image format.
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.Group, MessageRequestBody(groupId, message, pictureUrl, "image/jpeg")))
    }

    fun sendPictureToUser(message: String, pictureUrl: String, userId: Long) {
        sendMessageRequest(MessageRequest(MessageRequest.MessageRequestReceiverType.User, MessageRequestBody(userId, message, pictureUrl, "image/jpeg")))

    }

}
