/*
 * Holds the content of an outgoing message, sent to a numeric receiver id under the JSON key "to".
 * Body and attachment may be null.
 */
package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class MessageRequestBody(
    @Json(name = "to") val receiverId: Long,
    val body: String?,
    val attachment: String? = null,
    @Transient val attachmentType: String? = null,
) : Parcelable
