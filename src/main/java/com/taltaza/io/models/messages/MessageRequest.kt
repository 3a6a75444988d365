/*
 * Models an outgoing message as a Parcelable object mapped to JSON. The receiver type is written
 * as its lowercase string by a nested Moshi adapter, which Moshi only uses once it is registered
 * with it.
 */
package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson
import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class MessageRequest(
    @Json(name = "message_to") val receiverType: MessageRequestReceiverType,
    val message: MessageRequestBody,
) : Parcelable {
    enum class MessageRequestReceiverType(val type: String) {
        User("user"),
        Group("group");

        companion object {
            /**
             * Keys are each constant's type string, so lookup is exact and case-sensitive, and
             * fromString returns null for input such as "USER".
             */
            private val map = MessageRequestReceiverType.values().associateBy { it.type }
            fun fromString(type: String) = map[type]
        }
    }

    class MessageRequestReceiverTypeAdapter {
        // Unknown values fall back to User
        @FromJson
        fun fromJson(value: String) =
            MessageRequestReceiverType.fromString(value)
                ?: MessageRequestReceiverType.User

        /**
         * Writes the type string, so Group becomes "group", the same string fromJson reads back.
         */
        @ToJson
        fun toJson(type: MessageRequestReceiverType) = type.type
    }
}
