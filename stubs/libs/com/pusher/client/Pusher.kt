// Stand-in for the Pusher Channels Java client (com.pusher:pusher-java-client, not served here):
// Pusher, PusherOptions, Authorizer and AuthorizationFailureException, with only what the app's
// ReactivePusher calls. Instead of Pusher's websocket it talks HTTP to the event relay of the
// backend stand-in at PusherOptions.host: it opens a socket id there, subscribes private channels
// with the signature the Authorizer obtains (the app's chat/pusher/auth route), and long-polls
// for the events published on them.
package com.pusher.client

import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.Connection
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class AuthorizationFailureException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

fun interface Authorizer {
    /** Returns the authorization JSON ({"auth":"key:signature"}) for the channel on this socket. */
    fun authorize(channelName: String, socketId: String): String
}

class PusherOptions {
    var host: String = "http://127.0.0.1/"
        private set
    var authorizer: Authorizer? = null
        private set

    /** Base URL of the event relay, ending with a slash. */
    fun setHost(host: String): PusherOptions = apply { this.host = if (host.endsWith("/")) host else "$host/" }

    fun setAuthorizer(authorizer: Authorizer): PusherOptions = apply { this.authorizer = authorizer }
}

class Pusher(private val apiKey: String, private val options: PusherOptions = PusherOptions()) {

    private val control: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "pusher-control").apply { isDaemon = true } }
    private val listeners = CopyOnWriteArrayList<Pair<ConnectionState, ConnectionEventListener>>()
    private val channels = LinkedHashMap<String, Channel>()
    @Volatile private var state = ConnectionState.DISCONNECTED
    @Volatile private var socket: String? = null

    val connection: Connection = object : Connection {
        override val state: ConnectionState get() = this@Pusher.state
        override val socketId: String? get() = socket
        override fun bind(state: ConnectionState, listener: ConnectionEventListener) { listeners.add(state to listener) }
        override fun unbind(state: ConnectionState, listener: ConnectionEventListener) = listeners.remove(state to listener)
    }

    fun connect(listener: ConnectionEventListener? = null, vararg states: ConnectionState) {
        listener?.let { l -> (if (states.isEmpty()) arrayOf(ConnectionState.ALL) else states).forEach { connection.bind(it, l) } }
        control.execute { if (state == ConnectionState.DISCONNECTED) open(ConnectionState.CONNECTING) }
    }

    fun disconnect() {
        control.execute {
            val id = socket ?: return@execute
            moveTo(ConnectionState.DISCONNECTING)
            socket = null
            try { post("pusher/disconnect", "socket_id" to id) } catch (e: IOException) { }
            moveTo(ConnectionState.DISCONNECTED)
        }
    }

    fun subscribePrivate(channelName: String, listener: PrivateChannelEventListener, vararg eventNames: String): PrivateChannel {
        require(channelName.startsWith("private-")) { "Private channels must begin with 'private-': $channelName" }
        val channel = synchronized(channels) {
            require(channelName !in channels) { "Already subscribed to a channel with name $channelName" }
            Channel(channelName).also { channels[channelName] = it }
        }
        eventNames.forEach { channel.bind(it, listener) }
        channel.subscriptionListener = listener
        control.execute { if (socket != null) subscribe(channel) }
        return channel
    }

    fun getPrivateChannel(channelName: String): PrivateChannel? = synchronized(channels) { channels[channelName] }

    fun unsubscribe(channelName: String) {
        val channel = synchronized(channels) { channels.remove(channelName) } ?: return
        channel.subscribed = false
        control.execute {
            val id = socket ?: return@execute
            try { post("pusher/unsubscribe", "socket_id" to id, "channel_name" to channelName) } catch (e: IOException) { }
        }
    }

    // Runs on the control thread: opens a socket id, subscribes every channel again, starts polling.
    private fun open(via: ConnectionState) {
        moveTo(via)
        try {
            val id = JSONObject(post("pusher/connect", "key" to apiKey)).getString("socket_id")
            socket = id
            moveTo(ConnectionState.CONNECTED)
            synchronized(channels) { channels.values.toList() }.forEach { subscribe(it) }
            Thread({ poll(id) }, "pusher-events").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            socket = null
            moveTo(ConnectionState.DISCONNECTED)
            listeners.forEach { it.second.onError(e.message, (e as? HttpException)?.code?.toString(), e) }
        }
    }

    private fun subscribe(channel: Channel) {
        val id = socket ?: return
        // Once per channel and socket id: a failed channel is tried again only on a new connection.
        if (channel.socketId == id || synchronized(channels) { channels[channel.name] } !== channel) return
        channel.socketId = id
        val listener = channel.subscriptionListener
        try {
            val authorizer = options.authorizer ?: throw AuthorizationFailureException("No authorizer for private channel ${channel.name}")
            val auth = authorizer.authorize(channel.name, id)
            post("pusher/subscribe", "socket_id" to id, "channel_name" to channel.name, "auth" to auth)
            channel.subscribed = true
            listener?.onSubscriptionSucceeded(channel.name)
        } catch (e: Exception) {
            listener?.onAuthenticationFailure(e.message, e)
        }
    }

    private fun poll(id: String) {
        var failures = 0
        while (socket == id) {
            try {
                val events = JSONObject(get("pusher/events?socket_id=" + enc(id))).getJSONArray("events")
                failures = 0
                for (i in 0 until events.length()) {
                    val e = events.getJSONObject(i)
                    val event = PusherEvent(e.getString("channel"), e.getString("event"), e.getString("data"))
                    synchronized(channels) { channels[event.channelName] }?.deliver(event)
                }
            } catch (e: Exception) {
                if (socket != id) return
                // An unknown socket means the relay forgot this connection: open a new one.
                if (e is HttpException && e.code == 404) { control.execute { if (socket == id) { socket = null; open(ConnectionState.RECONNECTING) } }; return }
                if (++failures > 1) moveTo(ConnectionState.RECONNECTING)
                Thread.sleep(minOf(500L * failures, 5000L))
            }
        }
    }

    private fun moveTo(next: ConnectionState) {
        val previous = state
        if (previous == next) return
        state = next
        val change = ConnectionStateChange(previous, next)
        listeners.filter { it.first == next || it.first == ConnectionState.ALL }.forEach { it.second.onConnectionStateChange(change) }
    }

    private class HttpException(val code: Int, message: String) : IOException(message)

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun get(path: String): String = request(path, null)

    private fun post(path: String, vararg fields: Pair<String, String>): String =
        request(path, fields.joinToString("&") { enc(it.first) + "=" + enc(it.second) })

    private fun request(path: String, form: String?): String {
        val http = URL(options.host + path).openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 10_000
            http.readTimeout = 60_000
            if (form != null) {
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                http.outputStream.use { it.write(form.toByteArray()) }
            }
            val code = http.responseCode
            val body = (if (code < 400) http.inputStream else http.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code >= 400) throw HttpException(code, "HTTP $code from ${options.host}$path: $body")
            return body
        } finally {
            http.disconnect()
        }
    }

    private class Channel(override val name: String) : PrivateChannel {
        private val bindings = CopyOnWriteArrayList<Pair<String, PrivateChannelEventListener>>()
        @Volatile var subscriptionListener: PrivateChannelEventListener? = null
        @Volatile var subscribed = false
        @Volatile var socketId: String? = null

        override val isSubscribed: Boolean get() = subscribed

        override fun bind(eventName: String, listener: PrivateChannelEventListener) { bindings.add(eventName to listener) }

        override fun unbind(eventName: String, listener: PrivateChannelEventListener) { bindings.remove(eventName to listener) }

        fun deliver(event: PusherEvent) = bindings.filter { it.first == event.eventName }.forEach { it.second.onEvent(event) }
    }
}
