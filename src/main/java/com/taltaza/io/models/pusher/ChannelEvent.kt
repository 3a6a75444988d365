/*
 * Plain holder pairing a channel and event name with raw data.
 */
package com.taltaza.io.models.pusher

class ChannelEvent(
    val channelName: String,
    val eventName: String,
    val data: String
)
