package com.taltaza.io.models.pusher

import c4.g_2 as Json

/**
 * Both ids are nullable, so a payload missing either one still maps.
 */
data class RemoveGroupMessage(
    @Json(name = "group_id") val groupId: Long?,
    @Json(name = "user_id") val userId: Long?
)
