package com.taltaza.io.models

import c4.g_2
import com.taltaza.io.models.messages.ConversationUser

/**
 * Unlike its neighbours this model is not Parcelable. avatarUrl is its only nullable field.
 */
data class NewGroupResponse(val id: Long,
                            val name: String,
                            @g_2(name = "channel_id") val pusherChannelId: String,
                            val members: List<ConversationUser>,
                            @g_2(name = "avatar_url") val avatarUrl: String?)
