/*
 * Defines the two streams the daemon serves to extensions. The first is a typed control session
 * keyed by a session token. The second is a raw byte stream keyed by a call token, with the caller
 * supplying both channel pairs.
 */
package com.jetbrains.daemon.extensions.protocol.server

import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

public interface ExtensionProtocolApiServer {
  public suspend fun extensionControl(
      extensionSessionToken: String,
      incoming: ReceiveChannel<ExtensionToDaemon>,
      outgoing: SendChannel<DaemonToExtension>,
  )

  public suspend fun respondCallStream(
      extensionCallToken: String,
      incoming: ReceiveChannel<ByteArray>,
      outgoing: SendChannel<ByteArray>,
  )
}
