/*
 * Holds the account data that Moshi reads from JSON, mapping snake_case keys to properties through
 * @Json names; every field is nullable, so a body carrying only error and error_description still
 * parses.
 */
package com.taltaza.io.models

import com.squareup.moshi.Json

data class AccountResponse(
    val email: String?,
    @Json(name = "should_ask_first_day")
    val shouldAskFirstDay: Boolean?,
    @Json(name = "strong_password")
    val strongPassword: Boolean?,
    @Json(name = "first_day")
    val firstDay: String?,
    @Json(name = "first_name")
    val firstName: String?,
    @Json(name = "last_name")
    val lastName: String?,
    @Json(name = "image_url")
    val imageUrl: String?,
    @Json(name = "groups")
    val groups: List<GroupItem>?,
    val error: String?,
    @Json(name = "error_description")
    val description: String?,
    @Json(name = "policy_link")
    val policyLink: String?
)
