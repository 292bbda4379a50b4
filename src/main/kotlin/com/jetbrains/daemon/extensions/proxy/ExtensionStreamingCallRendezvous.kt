/*
 * Matches streaming calls with their responses by call token. callStream registers a call and runs
 * the caller's block, and respondCallStream or respondCallFailure later take that entry and give
 * it channels or a failure. Both responders remove the entry, so each token is answered at most
 * once.
 */
package com.jetbrains.daemon.extensions.proxy

import com.jetbrains.app.logger.debug
import com.jetbrains.daemon.extensions.impl.LOG
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal class ExtensionStreamingCallRendezvous {
  private val calls = ConcurrentHashMap<String, ExtensionStreamingCall>()

  internal suspend fun callStream(callToken: String, block: suspend (ExtensionStreamingCall) -> Unit) {
    val r = ExtensionStreamingCall(callToken = callToken)
    calls.put(r.callToken, r)?.let { r.cancelAndThrow(IllegalStateException("Uuid collision")) }
    try {
      block(r)
      r.complete()
    } catch (t: Throwable) {
      r.cancelAndThrow(t)
    } finally {
      // Drops the token if no responder took it, so a late response is treated as unknown.
      calls.remove(r.callToken)
    }
  }

  suspend fun respondCallStream(callToken: String, extensionToDaemon: ReceiveChannel<ByteArray>, daemonToExtension: SendChannel<ByteArray>) {
    val r = calls.remove(callToken) ?: throw IllegalArgumentException("Unknown streaming call '$callToken'")
    r.respond(extensionToDaemon, daemonToExtension)
  }

  fun respondCallFailure(callToken: String, cause: Throwable) {
    val r = calls.remove(callToken)
    if (r == null) {
      LOG.debug("Failure for unknown streaming call '$callToken'", cause)
      return
    }
    r.respondFailure(cause)
  }
}
