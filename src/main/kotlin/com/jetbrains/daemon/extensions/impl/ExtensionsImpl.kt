/*
 * Starts extensions on demand and shares one connection per extension ID among callers through a
 * keyed SharedResources pool. The pool calls runExtension to resolve the extension, launch it with
 * a session token, wait for it to connect and wrap the connection. Each caller's block then runs
 * against that live connection.
 */
package com.jetbrains.daemon.extensions.impl

import com.jetbrains.app.logger.info
import com.jetbrains.daemon.extensions.ExtensionConnection
import com.jetbrains.daemon.extensions.Extensions
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.proxy.ExtensionStreamingCallRendezvous
import com.jetbrains.daemon.extensions.resources.SharedResourceException
import com.jetbrains.daemon.extensions.resources.SharedResources
import com.jetbrains.daemon.extensions.runtime.ControlStreamRendezvous

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class ExtensionsImpl(
  cs: CoroutineScope,
  private val resolver: ExtensionResolver,
  private val connections: ControlStreamRendezvous<ExtensionToDaemon, DaemonToExtension>,
  private val streamingCalls: ExtensionStreamingCallRendezvous
) : Extensions {
  private val sharedResources = SharedResources<ExtensionConnection>(cs, "extensions", EXTENSION_IDLE_PERIOD, this::runExtension)

  suspend fun awaitCompleted() {
    sharedResources.awaitCompleted()
  }

  /**
   * This never returns normally, because the block is typed Nothing and can only leave by
   * throwing. Any exception ends the extension run and passes back to the pool.
   */
  private suspend fun runExtension(extensionId: String, block: suspend (ExtensionConnection) -> Nothing): Nothing {
    val extension = resolver.resolveExtension(extensionId) ?: error("Cannot find extension with ID: '$extensionId'")
    connections.handshake(extensionId) { handshake ->
      extension.runExtension(handshake.sessionToken) {
        LOG.info("Extension '$extensionId': running")
        coroutineScope {
          // Wait for it to connect
          val wire = handshake.wire.await()
          LOG.info("Extension '$extensionId': connected")

          val connection = ExtensionConnectionImpl(this, extensionId, streamingCalls, wire)

          // The outer finally completes the handshake whether the block failed or not. The inner
          // catch first shuts the connection down, then rethrows so the pool still sees the
          // original failure.
          try {
            try {
              block(connection)
            } catch (t: Throwable) {
              LOG.info("Extension '$extensionId': shutting down", t)
              connection.shutdown("the extension run ended")
              throw t
            }
          } finally {
            handshake.complete()
          }
        }
      }
    }
    // Reached only if the handshake or the extension run returns without throwing.
    error("Extension '$extensionId' stopped running without a reason")
  }

  override suspend fun connect(extensionId: String, block: suspend (ExtensionConnection) -> Unit) {
    try {
      sharedResources.withResource(extensionId, block)
    } catch (e: SharedResourceException) {
      throw ExtensionGoneException("Extension '$extensionId' is gone: ${e.message}", e)
    }
  }

  override suspend fun shutdownPreventingRestart(extensionId: String, block: suspend () -> Unit) {
    sharedResources.stopResource(extensionId, "an upgrade", block)
  }
}
