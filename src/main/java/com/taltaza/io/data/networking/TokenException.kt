/*
 * Signals a 401 not caused by a locked account, with any parsed error body.
 */
package com.taltaza.io.data.networking

import com.taltaza.io.models.ErrorResponse

data class TokenException(override val message: String, val response: ErrorResponse?) : Exception(message)
