/*
 * Pairs an optional result with an optional exception that can be replaced.
 */
package com.taltaza.io.models

data class Response<T>(

    val data: T?,

    var error: Exception?
)
