package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcelable
import c4.f_2
import c4.g_2
import c4.w_2
import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class MessageRequest(
    @g_2(name = "message_to") val receiverType: MessageRequestReceiverType,
    val message: MessageRequestBody,
) : Parcelable {
    /**
     * Lookup by the type string is exact and case-sensitive; anything else is unknown.
     */
    enum class MessageRequestReceiverType(val type: String) {
        User("user"),
        Group("group");

        companion object {
            /**
             * Built once; associateBy keeps the last entry if two constants share a string.
             */
            private val map = MessageRequestReceiverType.values().associateBy { it.type }
            /**
             * Returns null for unknown strings.
             */
            fun fromString(type: String) = map[type]
        }
    }

    class MessageRequestReceiverTypeAdapter {
        // Unknown values fall back to User
        @f_2
        fun fromJson(value: String) =
            MessageRequestReceiverType.fromString(value)
                ?: MessageRequestReceiverType.User

        @w_2
        fun toJson(type: MessageRequestReceiverType) = type.type
    }
}
