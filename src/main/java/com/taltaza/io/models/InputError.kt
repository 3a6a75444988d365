/*
 * One input error whose user_input and error_code JSON values may each be null.
 */
package com.taltaza.io.models

import com.squareup.moshi.Json

data class InputError(
    @Json(name = "user_input") val description: String?,
    @Json(name = "error_code") val code: Int?
)
