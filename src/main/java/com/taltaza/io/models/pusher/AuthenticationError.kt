/*
 * Wraps a failed authentication's cause and keeps a separate error string, not passed on as the
 * exception message.
 */
package com.taltaza.io.models.pusher

class AuthenticationError(
    val error: String,
    exception: Exception
) : Exception(exception)
