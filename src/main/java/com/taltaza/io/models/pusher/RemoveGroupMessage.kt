/*
 * Moshi payload naming a group and user by their snake_case ids.
 */
package com.taltaza.io.models.pusher

import com.squareup.moshi.Json

data class RemoveGroupMessage(
    @Json(name = "group_id") val groupId: Long?,
    @Json(name = "user_id") val userId: Long?
)
