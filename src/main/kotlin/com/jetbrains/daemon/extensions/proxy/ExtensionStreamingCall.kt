/*
 * Hands one streaming call's channels from the responder to the caller. The caller's connect
 * suspends until respond supplies the duplex. Respond then stays suspended until the caller ends
 * the call.
 */
package com.jetbrains.daemon.extensions.proxy

import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal class ExtensionStreamingCall(val callToken: String) {
  /**
   * Neither deferred has a parent, so a failure from the extension fails only connect. The caller
   * always ends the call through complete or cancelAndThrow, which releases a pending respond.
   */
  private val extension2DaemonWire = CompletableDeferred<Duplex<ByteArray, ByteArray>>()
  private val completed = CompletableDeferred<Unit>()

  fun complete() {
    extension2DaemonWire.cancel()
    completed.complete(Unit)
  }

  /**
   * Fails a pending connect with a cancellation caused by cause. It releases respond by failing it
   * with cause, then rethrows cause.
   */
  fun cancelAndThrow(cause: Throwable): Nothing {
    extension2DaemonWire.completeExceptionally(CancellationException(cause.toString()).also { it.initCause(cause) })
    completed.completeExceptionally(cause)
    throw cause
  }

  suspend fun connect() = extension2DaemonWire.await()

  fun respondFailure(cause: Throwable) {
    extension2DaemonWire.completeExceptionally(cause)
    completed.cancel(CancellationException(cause.toString()).also { it.initCause(cause) })
  }

  suspend fun respond(extensionToDaemon: ReceiveChannel<ByteArray>, daemonToExtension: SendChannel<ByteArray>) {
    val duplex = Duplex(extensionToDaemon, daemonToExtension)
    extension2DaemonWire.complete(duplex)
    completed.await()
  }
}
