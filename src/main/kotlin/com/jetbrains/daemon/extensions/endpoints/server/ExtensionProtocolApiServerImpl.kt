/*
 * Implements the extension protocol endpoints by passing each stream straight to a rendezvous and
 * keeping no state of its own. Control streams go to the connection rendezvous, keyed by session
 * token. Streaming call bodies go to the call rendezvous, keyed by call token.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.daemon.extensions.protocol.server.ExtensionProtocolApiServer
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.proxy.ExtensionStreamingCallRendezvous
import com.jetbrains.daemon.extensions.runtime.ControlStreamRendezvous

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal class ExtensionProtocolApiServerImpl(
  private val connections: ControlStreamRendezvous<ExtensionToDaemon, DaemonToExtension>,
  private val streamingCalls: ExtensionStreamingCallRendezvous,
) : ExtensionProtocolApiServer {
  override suspend fun extensionControl(
    extensionSessionToken: String,
    incoming: ReceiveChannel<ExtensionToDaemon>,
    outgoing: SendChannel<DaemonToExtension>,
  ) {
    connections.connected(extensionSessionToken, incoming, outgoing)
  }

  override suspend fun respondCallStream(
    extensionCallToken: String,
    incoming: ReceiveChannel<ByteArray>,
    outgoing: SendChannel<ByteArray>,
  ) {
    // Call bodies arrive and leave as raw byte arrays, and this method passes them on without
    // framing or decoding them.
    streamingCalls.respondCallStream(extensionCallToken, incoming, outgoing)
  }
}
