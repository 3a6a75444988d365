package com.taltaza.io.models.messages

import android.annotation.SuppressLint
import android.os.Parcelable
import c4.g_2
import kotlinx.parcelize.Parcelize

/**
 * receiverId is required; body and attachment may both be null.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class MessageRequestBody(
    @g_2(name = "to") val receiverId: Long,
    val body: String?,
    val attachment: String? = null,
    @Transient val attachmentType: String? = null,
) : Parcelable
