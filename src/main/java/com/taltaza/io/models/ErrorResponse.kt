/*
 * Holds an error body, mapping snake_case JSON keys onto fields plus optional per-input errors.
 */
package com.taltaza.io.models

import com.squareup.moshi.Json

data class ErrorResponse(
    val error: String,
    @Json(name = "error_description") val errorDescription: String? = "",
    @Json(name = "error_code") val code: Int?,
    @Json(name = "error_descriptions") val descriptions: List<InputError>?
)
