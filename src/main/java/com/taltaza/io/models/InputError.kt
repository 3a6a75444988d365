package com.taltaza.io.models

import c4.JsonName

/**
 * Both fields are nullable, so either may be absent from the JSON.
 */
data class InputError(
    @JsonName("user_input") val description: String?,
    @JsonName("error_code") val code: Int?
)
