/*
 * Channel failure whose optional error text becomes the exception message.
 */
package com.taltaza.io.models.pusher

data class ChannelError(
    val error: String?
) : Exception(error)
