/*
 * Authorization reply holding one required auth string.
 */
package com.taltaza.io.models.pusher

data class PusherAuthorizationResponse (
    val auth: String
)
