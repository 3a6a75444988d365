// Stand-in for the connection types of the Pusher Channels Java client (com.pusher:pusher-java-client,
// not served here): the states a connection goes through and the listener told of them.
package com.pusher.client.connection

enum class ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, RECONNECTING, ALL
}

class ConnectionStateChange(val previousState: ConnectionState, val currentState: ConnectionState)

interface ConnectionEventListener {
    fun onConnectionStateChange(change: ConnectionStateChange)

    fun onError(message: String?, code: String?, e: Exception?)
}

interface Connection {
    val state: ConnectionState

    val socketId: String?

    fun bind(state: ConnectionState, listener: ConnectionEventListener)

    fun unbind(state: ConnectionState, listener: ConnectionEventListener): Boolean
}
