/*
 * Matches handshakes started on one side with connections arriving on the other, keyed by each
 * handshake's session token. A handshake is registered only while its block runs, so connected and
 * peerOf can only find it during that time.
 */
package com.jetbrains.daemon.extensions.runtime

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class ControlStreamRendezvous<In : Any, Out : Any> {
    private val handshakes = ConcurrentHashMap<String, ControlStreamHandshake<In, Out>>()

    suspend fun handshake(peerId: String, block: suspend (ControlStreamHandshake<In, Out>) -> Unit) {
        val handshake = ControlStreamHandshake<In, Out>(peerId)
        // On a duplicate token this throws before block runs and outside the try, so the existing
        // entry stays registered.
        if (handshakes.putIfAbsent(handshake.sessionToken, handshake) != null) {
            handshake.cancelAndThrow(IllegalStateException("Uuid collision"))
        }
        try {
            try {
                block(handshake)
                handshake.complete()
            } catch (t: Throwable) {
                // Any failure of block, including cancellation, fails the handshake so a waiting
                // responder also sees it.
                handshake.cancelAndThrow(t)
            }
        } finally {
            handshakes.remove(handshake.sessionToken)
        }
    }

    fun peerOf(sessionToken: String): String? = handshakes[sessionToken]?.peerId

    suspend fun connected(sessionToken: String, incoming: ReceiveChannel<In>, outgoing: SendChannel<Out>) {
        val handshake = handshakes[sessionToken]
        require(handshake != null) { "Unknown session token" }
        handshake.respond(incoming, outgoing)
    }
}
