/*
 * Runs a single extension's link to the daemon, carrying unary and streaming calls over one
 * control duplex. A reader coroutine in `cs` feeds each incoming control message to
 * `dispatchControl`. That handler routes responses and failures to the unary or streaming
 * rendezvous by call token. Every call runs through `call`, which gives it a fresh token and runs
 * it as a child of `callCs`. If the caller cancels, `call` tells the extension with a
 * `CallCanceled` message, and `shutdown` cancels every coroutine below `cs`.
 */
package com.jetbrains.daemon.extensions.impl

import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import com.jetbrains.app.logger.debug
import com.jetbrains.daemon.extensions.ExtensionConnection
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.proxy.ExtensionCallFailedException
import com.jetbrains.daemon.extensions.proxy.ExtensionStreamingCallRendezvous
import com.jetbrains.daemon.extensions.proxy.ExtensionUnaryCallRendezvous

import java.util.concurrent.CancellationException

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The connection to a single extension.
 *
 * It multiplexes any number of concurrent unary [callUnary] calls and streaming [callStream] calls
 * over one JSON control [wire] via [ExtensionUnaryCallRendezvous] and [ExtensionStreamingCallRendezvous].
 *
 * A streaming call is announced to the extension by sending a [DaemonToExtension.CallRequest] (with
 * [streaming][DaemonToExtension.CallRequest.streaming] set to `true`) through the control [wire],
 * and is then connected through the streaming rendezvous.
 *
 * Its [cs] coroutine scope is a child of the parent scope.
 * It also has its own [callCs] child scope for the in-flight call coroutines.
 */
internal class ExtensionConnectionImpl(
  parentCs: CoroutineScope,
  internal val extensionId: String,
  private val streamingCalls: ExtensionStreamingCallRendezvous,
  internal val wire: Duplex<out ExtensionToDaemon, in DaemonToExtension>,
) : ExtensionConnection {
  // NB: must be declared before anything that may use it (e.g. [callCs]), so that it is initialized
  // before them.
  private val cs = parentCs.childScope("extension-connection-$extensionId", false)

  // Unary and streaming calls are executed in this scope.
  // This scope is not canceled until the connection itself is shut down:
  //  a single failed call should not break the connection.
  private val callCs = cs.childScope("extension-connection-$extensionId-calls", true)

  // Tracks the in-flight unary calls. The streaming counterpart is [ExtensionStreamingCallRendezvous] (see [streamingCalls]).
  private val unaryCallRendezvous = ExtensionUnaryCallRendezvous(extensionId, this.wire.outgoing)

  init {
    // Control messages from the extension get a single reader-loop.
    // This loop processes them one at a time and does not launch an extra coroutine.
    cs.launch(CoroutineName("extension-connection-$extensionId-reader")) {
      // Messages are handled one by one in arrival order, so a slow dispatch delays every later
      // message. The loop only falls through once the incoming channel has no more elements.
      for (msg in this@ExtensionConnectionImpl.wire.incoming) dispatchControl(msg)
      // EOF on the control wire means that the extension has disconnected.
      throw ExtensionDisconnectedException(extensionId)
    }
  }

  /**
   * Issues a unary RPC to the extension and suspends until the response (or failure) is delivered back.
   *
   * The [path] is simply passed on to the extension.
   * The [body] is the serialized JSON representation of the request, and the returned [String]
   * is the serialized JSON representation of the response.
   */
  override suspend fun callUnary(path: String, body: String?): String? = call { callToken ->
    unaryCallRendezvous.callUnary(callToken, path, body)
  }

  /**
   * The `CallRequest` is sent before `connect` is awaited, so the extension learns the token and
   * path before the raw stream is expected.
   */
  override suspend fun callStream(path: String, block: suspend (Duplex<ByteArray, ByteArray>) -> Unit): Unit = call { callToken ->
    streamingCalls.callStream(callToken) { streamingCall ->
      // Ask the extension to serve the [path] over a raw transport for this call.
      wire.outgoing.send(DaemonToExtension.CallRequest(streamingCall.callToken, path = path, streaming = true))

      block(streamingCall.connect())
    }
  }

  /**
   * Control-message handler dispatched from [cs].
   */
  private fun dispatchControl(message: ExtensionToDaemon) {
    when (message) {
      is ExtensionToDaemon.UnaryCallResponse -> {
        // The token echoed by the extension selects which waiting `callUnary` receives `jsonBody`.
        unaryCallRendezvous.completeUnary(message.callToken, message.jsonBody)
      }

      is ExtensionToDaemon.CallFailureResponse -> {
        val failureCode = message.failureCode
        // With no failure text and a token "t1", the message reads "Extension 'x' will not serve
        // call 't1'" for extension id "x".
        val failure = message.failure ?: "Extension '${extensionId}' will not serve call '${message.callToken}'"
        val cause = ExtensionCallFailedException(failureCode, failure)
        // A failure response may belong to either a unary or a streaming call,
        // so the unary rendezvous is tried first, and the streaming one gets it otherwise.
        if (!unaryCallRendezvous.failUnary(message.callToken, cause)) {
          // Reached only when `failUnary` returns false for this token, so each failure reaches at
          // most one of the two rendezvous.
          streamingCalls.respondCallFailure(message.callToken, cause)
        }
      }

      // An unrecognized control message is ignored.
      is ExtensionToDaemon.Unknown -> Unit
    }
  }

  /**
   * Shuts the connection down by canceling its scope, and with it every in-flight call.
   */
  fun shutdown(reason: String) {
    // Cancelling `cs` also cancels the reader loop and `callCs`, since `callCs` is a child scope
    // of `cs`.
    cs.cancel(CancellationException(reason))
  }

  // The function to be called from the [callUnary] and [callStream] functions,
  // which ensures that on any calling error, the call is actively canceled.
  private suspend fun <T> call(call: suspend (String) -> T): T {
    // One random token ties together the request, its response or failure, and any cancellation
    // for this call.
    val callToken = Uuid.random().toString()

    // Call it as a child coroutine of the connection's call scope
    // (instead of just calling it inline).
    val runningCall = callCs.async(start = CoroutineStart.UNDISPATCHED) {
      // Because the coroutine starts `UNDISPATCHED`, this body runs in the caller's thread up to
      // its first suspension before `async` returns.
      try {
        call(callToken)
      }
      catch (ce: CancellationException) {
        // A cancellation from inside `callCs`, for instance after `shutdown`, reaches the awaiting
        // caller as `ExtensionGoneException` wrapping the original cause.
        throw ExtensionGoneException("Extension '$extensionId' is gone", ce)
      }
    }

    try {
      // `await` throws `CancellationException` when the caller's own coroutine is cancelled while
      // waiting.
      return runningCall.await()
    }
    catch (ce: CancellationException) {
      // The calling context probably just canceled the call, let the extension know about it as well.
      sendCallCancellation(callToken)
      // Rethrowing keeps the caller's cancellation propagating once the extension has been
      // notified.
      throw ce
    }
    finally {
      // This is a no-op once the call has completed.
      // Otherwise, it makes sure that the call is canceled.
      runningCall.cancel()
    }
  }

  /**
   * Cancels an in-flight call on the extension side by pushing a [DaemonToExtension.CallCanceled]
   * control message.
   *
   * The message is sent from a dedicated coroutine in [callCs], rather than inline in the caller.
   * This keeps the cancellation notification working while the caller's own coroutine is being canceled.
   */
  private fun sendCallCancellation(callToken: String) {
    // Launched in `callCs` rather than the caller's scope, so the send can still run after the
    // caller has been cancelled, unless the whole connection is shut down.
    callCs.launch(CoroutineName("extension-$extensionId-cancel-call-$callToken")) {
      try {
        this@ExtensionConnectionImpl.wire.outgoing.send(DaemonToExtension.CallCanceled(callToken))
      }
      // Bail out if canceled.
      catch (ce: CancellationException) {
        throw ce
      }
      // Not being able to send the cancellation notification is only logged.
      catch (t: Throwable) {
        // Any other send failure is only logged here, so it never propagates out of this coroutine
        // into `callCs`.
        debug(LOG, "'$extensionId' could not cancel call '$callToken'", t)
      }
    }
  }
}
