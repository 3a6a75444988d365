// Stand-in for the channel types of the Pusher Channels Java client (com.pusher:pusher-java-client,
// not served here): a private channel, the events it carries and the listener they go to.
package com.pusher.client.channel

class PusherEvent(val channelName: String, val eventName: String, val data: String)

interface PrivateChannelEventListener {
    fun onEvent(event: PusherEvent)

    fun onSubscriptionSucceeded(channelName: String)

    fun onAuthenticationFailure(message: String?, e: Exception?)
}

interface PrivateChannel {
    val name: String

    val isSubscribed: Boolean

    fun bind(eventName: String, listener: PrivateChannelEventListener)

    fun unbind(eventName: String, listener: PrivateChannelEventListener)
}
