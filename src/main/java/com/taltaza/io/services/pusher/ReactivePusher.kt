/*
 * Wraps the Pusher client in Rx streams: observeConnection emits connection states,
 * subscribePrivateChannel emits a private channel's events, and unsubscribeFromChannel leaves a
 * channel. All streams share one lazily built client. The client's authorizer calls authorize,
 * which blocks until the API answers. Disposing a stream only removes that stream's listener; it
 * neither disconnects nor unsubscribes.
 */
package com.taltaza.io.services.pusher

import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.taltaza.io.baseUrl
import com.taltaza.io.data.ApiInterface
import com.taltaza.io.models.pusher.AuthenticationError
import com.taltaza.io.models.pusher.ChannelError
import com.taltaza.io.models.pusher.ChannelEvent
import com.taltaza.io.models.pusher.ConnectionError
import com.taltaza.io.models.pusher.ConnectionStatus
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Rx wrapper over the Pusher client. Private channels are authorised through the API, and every
 * subscription connects first when the client is not connected yet.
 */
class ReactivePusher(apiKey: String, private val api: ApiInterface) {

    /**
     * Built on first use, so creating a ReactivePusher opens no connection.
     */
    private val pusher: Pusher by lazy {
        Pusher(apiKey, PusherOptions()
            .setHost(baseUrl)
            .setAuthorizer(Authorizer { channelName, socketId -> authorize(channelName, socketId) }))
    }

    /**
     * Called by the client on its own thread, so it can wait for the API's answer.
     */
    private fun authorize(channelName: String, socketId: String): String {
        // The latch turns the callback API into a blocking call; auth and error are set before
        // countDown, so they are visible once await returns.
        val latch = CountDownLatch(1)
        var auth: String? = null
        var error: Exception? = null
        api.authorizePusherChannel(channelName, socketId) {
            auth = it.data?.auth
            error = it.error
            latch.countDown()
        }
        if (!latch.await(AUTH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw AuthorizationFailureException("Authorization of $channelName timed out")
        }
        // Without a signature, the API's error message is used when there is one, and the error is
        // kept as the cause.
        val signature = auth ?: throw AuthorizationFailureException(error?.message ?: "No authorization for $channelName", error)
        // For example, signature abc gives {"auth":"abc"}.
        return "{\"auth\":\"$signature\"}"
    }

    fun observeConnection(): Observable<ConnectionStatus> = Observable.create { emitter ->
        val listener = object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                // Maps the client's state by name, so ConnectionStatus needs a constant with each
                // ConnectionState name, otherwise valueOf throws.
                emitter.onNext(ConnectionStatus.valueOf(change.currentState.name))
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                // tryOnError drops an error that arrives after disposal instead of passing it to
                // the global Rx error handler.
                emitter.tryOnError(ConnectionError(message, code, e))
            }
        }
        // Set before connecting so that disposing at any point unbinds this listener; the
        // connection itself stays open.
        emitter.setCancellable { pusher.connection.unbind(ConnectionState.ALL, listener) }
        // The current state comes first, so a late subscriber sees it without waiting for a
        // change.
        emitter.onNext(ConnectionStatus.valueOf(pusher.connection.state.name))
        pusher.connect(listener, ConnectionState.ALL)
    }

    fun subscribePrivateChannel(channelName: String, vararg eventNames: String): Observable<ChannelEvent> =
        Observable.create { emitter ->
            if (!channelName.startsWith(PRIVATE_PREFIX)) {
                // A name without the private- prefix fails the stream before anything connects.
                emitter.tryOnError(ChannelError("Not a private channel: '$channelName'"))
                return@create
            }
            val listener = object : PrivateChannelEventListener {
                override fun onEvent(event: PusherEvent) {
                    emitter.onNext(ChannelEvent(event.channelName, event.eventName, event.data))
                }

                override fun onSubscriptionSucceeded(channelName: String) {
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    // Null values are replaced, so an AuthenticationError always carries a message
                    // and a cause.
                    emitter.tryOnError(AuthenticationError(message ?: "Authentication failed", e ?: Exception(message)))
                }
            }
            pusher.connect()
            // A channel that is already subscribed only gets the new event bindings.
            val channel = synchronized(pusher) {
                // The lock stops two streams from both finding no channel and subscribing to it
                // twice.
                pusher.getPrivateChannel(channelName)?.also { channel -> eventNames.forEach { channel.bind(it, listener) } }
                    ?: pusher.subscribePrivate(channelName, listener, *eventNames)
            }
            // The channel stays subscribed after disposal until unsubscribeFromChannel is called.
            emitter.setCancellable { eventNames.forEach { channel.unbind(it, listener) } }
        }

    fun bindPrivateChannelEvents(channelName: String, eventNames: List<String>): Observable<ChannelEvent> =
        subscribePrivateChannel(channelName, *eventNames.toTypedArray())

    /**
     * Runs only when the Completable is subscribed, and runs again on each subscription.
     */
    fun unsubscribeFromChannel(channelName: String): Completable = Completable.fromAction {
        pusher.unsubscribe(channelName)
    }

    companion object {
        const val PRIVATE_PREFIX = "private-"
        const val AUTH_TIMEOUT_SECONDS = 30L
    }
}
