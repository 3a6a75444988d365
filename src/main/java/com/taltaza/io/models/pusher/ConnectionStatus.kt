/*
 * Names connection lifecycle states, plus an extra ALL value.
 */
package com.taltaza.io.models.pusher

enum class ConnectionStatus {
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, RECONNECTING, ALL
}
