/*
 * Pairs an error message with the server's parsed error body, which may be absent.
 */
package com.taltaza.io.data.networking

import com.taltaza.io.models.ErrorResponse

data class RequestException(override val message: String, val response: ErrorResponse?) :
    Exception(message)
