package com.taltaza.io.models

import c4.g_2

/**
 * Only errorDescription has a default, an empty string.
 */
data class ErrorResponse(
    val error: String,
    @g_2(name = "error_description") val errorDescription: String? = "",
    @g_2(name = "error_code") val code: Int?,
    @g_2(name = "error_descriptions") val descriptions: List<InputError>?
)
