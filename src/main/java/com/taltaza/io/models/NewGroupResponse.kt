/*
 * Holds a created group decoded by Moshi from JSON. The Json annotations map the channel_id and
 * avatar_url keys onto these properties.
 */
package com.taltaza.io.models

import com.squareup.moshi.Json
import com.taltaza.io.models.messages.ConversationUser

data class NewGroupResponse(val id: Long,
                            val name: String,
                            @Json(name = "channel_id") val pusherChannelId: String,
                            val members: List<ConversationUser>,
                            @Json(name = "avatar_url") val avatarUrl: String?)
