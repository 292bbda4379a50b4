/*
 * Couples a responder's channel pair to the side that started a handshake. respond publishes the
 * channels through wire, then suspends until complete or cancelAndThrow settles the completed
 * signal. After either of these, a later respond throws because wire is already settled.
 */
package com.jetbrains.daemon.extensions.runtime

import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * One pending handshake with a peer, identified by a random [sessionToken]. The responding side hands its channels over through
 * [respond], which makes them available as [wire], and then waits until the handshake is completed or cancelled.
 */
class ControlStreamHandshake<In : Any, Out : Any> internal constructor(val peerId: String) {
    val sessionToken: String = Uuid.random().toHexString()

    private val wireDeferred: CompletableDeferred<Duplex<In, Out>> = CompletableDeferred()
    val wire: Deferred<Duplex<In, Out>> get() = wireDeferred

    private val completed: CompletableDeferred<Unit> = CompletableDeferred()

    /**
     * Cancels wire first, so a late respond throws, then releases any responder suspended in
     * respond.
     */
    internal fun complete() {
        wireDeferred.cancel()
        completed.complete(Unit)
    }

    /**
     * Fails wire with a CancellationException wrapping cause and fails completed with cause
     * itself, so a suspended respond rethrows it; then rethrows cause.
     */
    internal fun cancelAndThrow(cause: Throwable): Nothing {
        val e = CancellationException(cause.toString())
        e.initCause(cause)
        wireDeferred.completeExceptionally(e)
        completed.completeExceptionally(cause)
        throw cause
    }

    suspend fun respond(incoming: ReceiveChannel<In>, outgoing: SendChannel<Out>) {
        // this function returns when the handshake is completed by the initiator
        if (!wireDeferred.complete(Duplex(incoming, outgoing))) {
            // the wire was already completed or cancelled
            throw IllegalStateException(
                "'$peerId' handshake already completed, connected: ${!wireDeferred.isCancelled}"
            )
        }
        // Resumes normally after complete, or throws the cause given to cancelAndThrow.
        completed.await()
    }
}
