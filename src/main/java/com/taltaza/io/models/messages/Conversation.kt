/*
 * Conversation holds one chat channel as mapped from JSON by Moshi through the @Json field names,
 * and is passed between Android components as a Parcelable. The private Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so changing one side without the other
 * shifts every later field. Each nullable Long, enum or Boolean is preceded by an int flag, 0 for
 * null and 1 for present. Two helpers answer admin and group questions from the users list.
 */
package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import java.util.Date

@SuppressLint("ParcelCreator")
data class Conversation(
    var id: Long?,
    @Json(name = "channel_id") val channelId: String,
    @Json(name = "channel_name") val name: String?,
    @Json(name = "channel_avatar") val image: String?,
    @Json(name = "other_users") val users: List<ConversationUser>,
    @Json(name = "last_message") val lastMessage: String?,
    @Json(name = "last_message_user_id") val lastMessageUserId: Long?,
    @Json(name = "last_message_timestamp") val lastMessageTimestamp: Date?,
    @Json(name = "last_message_type") val lastMessageType: Message.MessageTypeEnum?,
    @Json(name = "last_message_seen") val lastMessageSeen: Boolean? = false,
    @Json(name = "created_at") val creationTimestamp: Date?,
    @Json(name = "is_removed") val isRemoved: Boolean = false,
    @Json(name = "is_archived") val isArchived: Boolean = false
) : Parcelable {

    /**
     * Looks only at the first user whose id matches, and returns false when no user in the list
     * has that id.
     */
    fun adminIsUser(userId: Long): Boolean {
        return users.firstOrNull { it.id == userId }?.isAdmin ?: false
    }

    /**
     * The list is mapped from other_users and must hold three or more entries to count as a group,
     * so two users gives false and three gives true.
     */
    fun isGroupConversation(): Boolean {
        return users.size > 2
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Conversation> = object : Parcelable.Creator<Conversation> {
            override fun createFromParcel(source: Parcel) = Conversation(source)
            override fun newArray(size: Int) = arrayOfNulls<Conversation?>(size)
        }
    }

    /**
     * Reads the users as a count followed by that many ConversationUser records. lastMessageSeen
     * takes two ints, a presence flag and then the value, so null, false and true all survive a
     * round trip.
     */
    private constructor(source: android.os.Parcel) : this(
      // Id
      if (source.readInt() == 0) null else source.readLong(),
      // ChannelId
      source.readString()!!,
      // Name
      source.readString(),
      // Image
      source.readString(),
      // Users
      source.readInt().let { userCount -> mutableListOf<ConversationUser>().apply { for (i in 0 until userCount) add(ConversationUser.CREATOR.createFromParcel(source)) } },
      // LastMessage
      source.readString(),
      // LastMessageUserId
      if (source.readInt() == 0) null else source.readLong(),
      // LastMessageTimestamp
      source.readSerializable() as Date?,
      // LastMessageType
      if (source.readInt() == 0) null else Message.MessageTypeEnum.valueOf(source.readString()!!),
      // LastMessageSeen
      if (source.readInt() == 0) null else source.readInt() != 0,
      // CreationTimestamp
      source.readSerializable() as Date?,
      // IsRemoved
      source.readInt() != 0,
      // IsArchived
      source.readInt() != 0
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Id
        val id = this.id
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(id)
        }
        // ChannelId
        dest.writeString(channelId)
        // Name
        dest.writeString(name)
        // Image
        dest.writeString(image)
        // Users
        dest.writeInt(users.size)
        // The size is written first so the reader knows how many user records follow.
        users.forEach { user -> user.writeToParcel(dest, flags) }
        // LastMessage
        dest.writeString(lastMessage)
        // LastMessageUserId
        if (lastMessageUserId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(lastMessageUserId)
        }
        // LastMessageTimestamp
        dest.writeSerializable(lastMessageTimestamp)
        // LastMessageType
        if (lastMessageType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The enum is stored by its name, so on read valueOf fails if that name no longer
            // exists in MessageTypeEnum.
            dest.writeString(lastMessageType.name)
        }
        // LastMessageSeen
        if (lastMessageSeen == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // For example, true is written as 1 then 1, and false as 1 then 0.
            dest.writeInt(if (lastMessageSeen) 1 else 0)
        }
        // CreationTimestamp
        dest.writeSerializable(creationTimestamp)
        // IsRemoved
        dest.writeInt(if (isRemoved) 1 else 0)
        // IsArchived
        dest.writeInt(if (isArchived) 1 else 0)
    }
}
