/*
 * Holds one message in a conversation, read from JSON by Moshi. MessageTypeAdapter turns the
 * numeric type code into MessageTypeEnum. The sender is @Transient, so JSON never fills it, but it
 * is still carried through the hand-written parcel format. Nullable senderId and sender are each
 * written behind an int presence flag, and the sender's fields are nested inline by calling
 * ConversationUser's own parcel code.
 */
package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson
import java.util.Date

/**
 * Represents a message sent within a conversation
 */
@SuppressLint("ParcelCreator")
data class Message(
    @Json(name = "message_id") val id: Long,
    val timestamp: Date,
    val type: MessageTypeEnum,
    @Json(name = "message_text") val text: String?,
    @Json(name = "message_url") val messageUrl: String?,
    @Json(name = "sender_id") val senderId: Long?,
    @Transient val sender: ConversationUser? = null,
    @Json(name = "message_type") val mimeType: String? = null,
    @Json(name = "message_size") val attachmentSize: String? = null,
    @Json(name = "message_filename") val fileName: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Message> =
            object : Parcelable.Creator<Message> {
                override fun createFromParcel(parcel: Parcel): Message {
                    return Message(
                        parcel.readLong(),
                        parcel.readSerializable() as Date,
                        MessageTypeEnum.valueOf(parcel.readString()!!),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        if (parcel.readInt() == 0) null else ConversationUser.CREATOR.createFromParcel(
                            parcel
                        ),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<Message?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeSerializable(timestamp)
        // The parcel stores the constant's name, not its JSON code.
        out.writeString(type.name)
        out.writeString(text)
        out.writeString(messageUrl)
        if (senderId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(senderId)
        }
        if (sender == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Writes the user's fields inline into this parcel with no class header, so the reader
            // must know from the flag that a ConversationUser follows.
            sender.writeToParcel(out, flags)
        }
        out.writeString(mimeType)
        out.writeString(attachmentSize)
        out.writeString(fileName)
    }

    // region: Types
    enum class MessageTypeEnum(val type: Int) {
        /**
         * These codes are the integers the JSON uses for message_type, and they are mapped both
         * ways by MessageTypeAdapter.
         */
        Text(1),
        Image(2),
        File(3),
        Info(4),
        ;

        companion object {
            /**
             * Built once from the codes above. fromInt returns null for any code not listed.
             */
            private val map: Map<Int, MessageTypeEnum> = values().associateBy(MessageTypeEnum::type)
            fun fromInt(type: Int) = map[type]
        }
    }

    class MessageTypeAdapter {
        @FromJson
        fun fromJson(value: Int): MessageTypeEnum {
            // An unknown code such as 7 falls back to Text instead of failing the whole parse.
            return MessageTypeEnum.fromInt(value) ?: MessageTypeEnum.Text
        }

        @ToJson
        fun toJson(type: Message.MessageTypeEnum): Int {
            // Writes the numeric code, for example Image becomes 2.
            return type.type
        }
    }
    // endregion
}
