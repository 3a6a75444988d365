/*
 * Keeps the ordered list of conversation previews shown in a RecyclerView and rewrites it from
 * JSON event payloads. Each add or update method copies the current items, parses the payload with
 * Moshi, builds or copies a Conversation, sorts by latest activity and assigns the new list. The
 * observable delegate on items then calls autoNotify so the view updates. removeConversation
 * parses a different payload shape and drops the matching entry. Call setUserId before events
 * arrive, because selfId decides whether the newest message counts as seen.
 */
package com.taltaza.io.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.taltaza.io.R
import com.taltaza.io.adapter.viewHolder.ConversationViewHolder
import com.taltaza.io.data.networking.getMoshi
import com.taltaza.io.extensions.inflate
import com.taltaza.io.models.messages.Conversation
import com.taltaza.io.models.messages.ConversationUser
import com.taltaza.io.models.messages.Message
import com.taltaza.io.models.pusher.NewMessage
import com.taltaza.io.models.pusher.NewMessageAttachment
import com.taltaza.io.models.pusher.NewMessageEvent
import com.taltaza.io.models.pusher.RemoveGroupMessage
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.util.Date
import kotlin.properties.Delegates

class ConversationPreviewAdapter(
        private val createViewHolder : (View) -> ConversationViewHolder,
        private val clickListener : ClickListener,
        private val longPressListener : LongPressListener
) : RecyclerView.Adapter<ConversationViewHolder>() , AutoUpdatableAdapter {

    private val itemLayoutID : Int = R.layout.viewholder_conversation_item

    /**
     * Stays null until setUserId is called, and while it is null isSelf is false for every
     * incoming message.
     */
    var selfId : Long? = null

    fun setUserId(userId : Long) {
        selfId = userId
    }

    /**
     * Builds a fresh adapter on each call from the shared getMoshi instance, with NewMessageEvent
     * parameterized by NewMessage, ConversationUser and NewMessageAttachment.
     */
    private fun generateJsonAdapter() : JsonAdapter<NewMessageEvent> {
        val newMessageEventType : ParameterizedType =
            Types.newParameterizedType(
                NewMessageEvent::class.java,
                NewMessage::class.java,
                ConversationUser::class.java,
                NewMessageAttachment::class.java
            )
        return getMoshi.adapter(newMessageEventType)
    }

    /**
     * Every assignment, including through setItems, hands the old and new lists to autoNotify,
     * which matches rows by Conversation id. The JvmName keeps the property setter from clashing
     * with setItems on the JVM. Mutators must assign a new list rather than change the current
     * one, because the delegate only sees reassignment.
     */
    @set:JvmName("assignItems")
    var items : List<Conversation> by Delegates.observable(mutableListOf()) { _, oldList, newList ->
        autoNotify(oldList, newList) { o, n -> o.id == n.id }
    }

    fun setItems(items : List<Conversation>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    /**
     * Both listeners are passed on each bind, so every row reports to the same two callbacks.
     */
    override fun onBindViewHolder(holder : ConversationViewHolder, position : Int) {
        holder.bindItem(items[position], clickListener, longPressListener)
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : ConversationViewHolder =
        createViewHolder(parent.inflate(itemLayoutID))

    interface ClickListener {
        fun onConversationClicked(conversation : Conversation)
    }

    interface LongPressListener {
        fun onLongPress(conversation: Conversation)
    }

    /**
     * Adds a preview keyed by the message's conversationId, with no check for an existing row. A
     * null channelId becomes an empty string and null users become an empty list.
     */
    fun addNewConversation(data : String) {
        val list = this.items.toMutableList()

        val jsonAdapter : JsonAdapter<NewMessageEvent> = generateJsonAdapter()
        // Malformed JSON makes fromJson throw to the caller, and a JSON null yields null, which
        // leaves the list untouched.
        val messageData : NewMessageEvent? = jsonAdapter.fromJson(data)

        messageData?.let {
            // True only when selfId is set and equals the sender, so a null senderId never
            // matches.
            val isSelf = if (selfId != null) {
                selfId == messageData.message?.senderId
            } else {
                false
            }
            val message = Conversation(
                    messageData.message?.conversationId,
                    messageData.channelId ?: "",
                    null,
                    null,
                    messageData.users ?: listOf(),
                    messageData.message?.body,
                    messageData.message?.senderId,
                    Date(),
                    messageData.message?.type,
                    isSelf,
                    messageData.message?.time
            )

            list.add(message)

            // Most recent activity first
            if (list.count() > 1) {
                // Sorts newest first by lastMessageTimestamp, falling back to creationTimestamp,
                // with the arguments swapped for descending order. For example, a at 5 and b at 9
                // give compareValues(9, 5) > 0, so b comes first. Nulls rank below any value, so
                // rows with neither timestamp end up last.
                list.sortWith(Comparator { a, b ->
                    val br = b.lastMessageTimestamp ?: b.creationTimestamp
                    val ar = a.lastMessageTimestamp ?: a.creationTimestamp
                    return@Comparator compareValues(br, ar)
                })
            }

            this.items = list
        }
    }

    /**
     * Follows the same flow as addNewConversation, but keys the preview by groupId and takes the
     * group name and avatar from the event.
     */
    fun addNewGroupConversation(data : String) {
        val list = this.items.toMutableList()

        val jsonAdapter : JsonAdapter<NewMessageEvent> = generateJsonAdapter()
        val messageData : NewMessageEvent? = jsonAdapter.fromJson(data)

        messageData?.let {
            val isSelf = if (selfId != null) {
                selfId == it.message?.senderId
            } else {
                false
            }

            val message = Conversation(
                messageData.groupId,
                messageData.channelId ?: "",
                messageData.groupName,
                messageData.groupAvatar,
                messageData.users ?: listOf(),
                messageData.message?.body,
                messageData.message?.senderId,
                messageData.message?.time,
                messageData.message?.type,
                isSelf,
                Date()
            )

            list.add(message)

            // Most recent activity first
            if (list.count() > 1) {
                list.sortWith(Comparator { a, b ->
                    val br = b.lastMessageTimestamp ?: b.creationTimestamp
                    val ar = a.lastMessageTimestamp ?: a.creationTimestamp
                    return@Comparator compareValues(br, ar)
                })
            }

            this.items = list
        }
    }

    fun updateAlreadyExistingConversation(data : String) {
        val list = items.toMutableList()

        val jsonAdapter : JsonAdapter<NewMessageEvent> = generateJsonAdapter()
        val messageData : NewMessageEvent? = jsonAdapter.fromJson(data)

        messageData?.let {
            // If no row has this conversationId, the event is ignored and no row is added.
            val itemToUpdate : Conversation? = list.find { it.id == messageData.message?.conversationId }

            if (itemToUpdate != null) {
                val isSelf = if (selfId != null) {
                    selfId == messageData.message?.senderId
                } else {
                    false
                }

                // Marks the row removed only for an Info-type message whose body equals this text,
                // ignoring case. Any other message clears isRemoved on the copy.
                val isConversationRemoved = messageData.message?.body.equals("This group has been removed", true) && messageData.message?.type == Message.MessageTypeEnum.Info

                // copy keeps every other field of the existing row, and lastMessageSeen becomes
                // true exactly when the current user sent the message.
                val newItem = itemToUpdate.copy(
                    lastMessage = messageData.message?.body,
                    lastMessageTimestamp = messageData.message?.time,
                    lastMessageType = messageData.message?.type,
                    lastMessageUserId = messageData.message?.senderId,
                    lastMessageSeen = isSelf,
                    isRemoved = isConversationRemoved
                )

                // Removing and re-adding lets the sort below place the updated row by its new
                // timestamp.
                list.remove(itemToUpdate)
                list.add(newItem)

                // Most recent activity first
                if (list.count() > 1) {
                    list.sortWith(Comparator { a, b ->
                        val br = b.lastMessageTimestamp ?: b.creationTimestamp
                        val ar = a.lastMessageTimestamp ?: a.creationTimestamp
                        return@Comparator compareValues(br, ar)
                    })
                }

                this.items = list
            }
        }
    }

    /**
     * Parses with a locally built Moshi that uses KotlinJsonAdapterFactory, then drops the first
     * row whose id equals groupId. items is reassigned only when such a row is found.
     */
    fun removeConversation(data: String) {
        val list = items.toMutableList()

        RemoveGroupMessage::class.java.let {
            val adapter : JsonAdapter<RemoveGroupMessage> = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(
                it)
            val messageData : RemoveGroupMessage? = adapter.fromJson(data)

            messageData?.let {
                var item : Conversation? = list.firstOrNull { it.id == messageData.groupId }
                item?.let {
                    list.remove(item)
                    items = list
                }
            }
        }
    }
}
