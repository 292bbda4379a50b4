/*
 * Turns unary requests to one extension into suspending calls. callUnary sends a call request over
 * the shared channel and waits on a per-token deferred. completeUnary or failUnary, fed by the
 * extension's replies, resolve that deferred. A token stays in callsInFlight only while its call
 * is pending, and whichever side finishes first removes it.
 */
package com.jetbrains.daemon.extensions.proxy

import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.extensions.impl.LOG
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

class ExtensionUnaryCallRendezvous(
  private val extensionId: String,
  private val daemon2Extension: SendChannel<DaemonToExtension>
) {
  private val callsInFlight = ConcurrentHashMap<String, CompletableDeferred<String?>>()

  /**
   * Sends a unary call request to the extension and suspends until its result arrives.
   */
  suspend fun callUnary(callToken: String, path: String, body: String?): String? {
    // This deferred has no parent, so a failure from the extension fails only the await. Cancelling
    // the caller still ends the wait, since await is cancellable.
    val callResult = CompletableDeferred<String?>()
    callsInFlight[callToken] = callResult
    return try {
      daemon2Extension.send(DaemonToExtension.CallRequest(callToken = callToken, path = path, jsonBody = body, streaming = false))
      callResult.await()
    } catch (t: Throwable) {
      // If the deferred had already completed normally, a result arrived but this throw discards
      // it, so that case is logged.
      if (!callResult.completeExceptionally(t) && callResult.getCompletionExceptionOrNull() == null) {
        LOG.warn("'$extensionId': call '$path' was successful but result was thrown away", t)
      }
      throw t
    } finally {
      callsInFlight.remove(callToken)
    }
  }

  fun completeUnary(callToken: String, jsonBody: String?) {
    val callResult = callsInFlight.remove(callToken)
      ?: return LOG.warn("'$extensionId' call '$callToken' was cancelled on never existed. Throwing away result")
    callResult.complete(jsonBody)
  }

  fun failUnary(callToken: String, cause: Throwable): Boolean {
    // Returns false only for unknown tokens; true means the failure was taken, even when it is
    // ignored.
    val deferred = callsInFlight.remove(callToken) ?: return false
    if (deferred.completeExceptionally(cause)) return true
    LOG.debug("'$extensionId' call '$callToken' is already over. Throwing away failure", cause)
    return true
  }
}
