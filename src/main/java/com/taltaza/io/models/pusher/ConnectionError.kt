/*
 * Connection failure carrying optional error text, code and cause.
 */
package com.taltaza.io.models.pusher

class ConnectionError(
    val error: String?,
    val code: String?,
    exception: Exception?
) : Exception(exception)
