/*
 * Holds the serializer pair for the extension control stream, through the shared server Json:
 * incoming frames decode as ExtensionToDaemon and outgoing frames encode as DaemonToExtension.
 */
package com.jetbrains.daemon.extensions.protocol.server

import com.jetbrains.app.daemon.aqua.shared.AquaSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon

internal object ExtensionProtocolApiSerializers {
  val extensionControl: AquaSerializers<ExtensionToDaemon, DaemonToExtension> =
      AquaSerializers(
          serverJson,
          ExtensionToDaemon.serializer(),
          DaemonToExtension.serializer(),
      )
}
