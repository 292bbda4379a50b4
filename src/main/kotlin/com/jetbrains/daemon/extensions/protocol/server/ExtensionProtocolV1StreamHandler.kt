/*
 * Routes an incoming stream to the extension protocol API by its path. The control path wraps the
 * byte channels in typed messages, using the control serializers, before calling extensionControl.
 * The call-stream path passes the raw bytes straight to respondCallStream. Any other path throws
 * NoSuchStreamRouteException.
 */
package com.jetbrains.daemon.extensions.protocol.server

import com.jetbrains.app.daemon.aqua.server.AquaStreamHandler
import com.jetbrains.app.daemon.aqua.server.NoSuchStreamRouteException
import com.jetbrains.app.daemon.aqua.server.required
import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import com.jetbrains.app.daemon.endpoints.runtime.shared.channelInOut
import com.jetbrains.daemon.extensions.protocol.shared.HEADER_EXTENSION_CALL_TOKEN
import com.jetbrains.daemon.extensions.protocol.shared.HEADER_EXTENSION_SESSION_TOKEN

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

public fun extensionProtocolV1StreamHandler(
    extensionProtocolApi: ExtensionProtocolApiServer
): AquaStreamHandler =
    object : AquaStreamHandler {
      public override suspend fun handle(path: String, headers: Map<String, String>, incoming: ReceiveChannel<ByteArray>, outgoing: SendChannel<ByteArray>) {
        // Pairs the raw channels so that channelInOut can layer the control serializers over them,
        // while the call-stream branch reads them back out unchanged.
        val wire = Duplex(incoming, outgoing)
        when (path) {
          "/daemon.extension.protocol.v1.ExtensionProtocolApi/ExtensionControl" -> wire.channelInOut(ExtensionProtocolApiSerializers.extensionControl) {
            // The token is read inside the wrapped block, after channelInOut has taken over the
            // wire, whereas the call token is read before respondCallStream is called.
            val extensionSessionToken = headers.required(HEADER_EXTENSION_SESSION_TOKEN)
            extensionProtocolApi.extensionControl(
                extensionSessionToken,
                it.incoming,
                it.outgoing,
            )
          }
          "/daemon.extension.protocol.v1.ExtensionProtocolApi/RespondCallStream" ->
              extensionProtocolApi.respondCallStream(
                  headers.required(HEADER_EXTENSION_CALL_TOKEN),
                  wire.incoming,
                  wire.outgoing,
              )
          else -> throw NoSuchStreamRouteException(path)
        }
      }
    }
