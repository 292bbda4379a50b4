/*
 * Ktor plugin that tags each incoming call with the extension that sent it. It reads the session
 * token header, looks the token up in the control-stream rendezvous and stores the result in the
 * call's attributes, where handlers read it through extensionCaller.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.protocol.shared.HEADER_EXTENSION_SESSION_TOKEN
import com.jetbrains.daemon.extensions.runtime.ControlStreamRendezvous

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.header
import io.ktor.util.AttributeKey

private val LOG = Logger.tag("extensions")

private val ExtensionCallerKey = AttributeKey<String>("ExtensionCaller.extensionId")

val ApplicationCall.extensionCaller: String?
  get() = attributes.getOrNull(ExtensionCallerKey)

fun extensionCallerPlugin(connections: ControlStreamRendezvous<ExtensionToDaemon, DaemonToExtension>): ApplicationPlugin<Unit> =
  createApplicationPlugin("ExtensionCaller") {
    // Calls without the header are left untagged, so extensionCaller returns null for them.
    onCall { call ->
      val sessionToken = call.request.header(HEADER_EXTENSION_SESSION_TOKEN) ?: return@onCall

      val caller = connections.peerOf(sessionToken)

      if (caller == null) LOG.info("A request carried an extension session token of no running extension")

      // A token that matches no extension still stores a marker, so handlers can tell such calls
      // apart from calls that sent no token.
      call.attributes.put(ExtensionCallerKey, caller ?: EXTENSION_CALLER_TOMBSTONE)
    }
  }

// Stored as the caller when the session token matches no running extension.
private const val EXTENSION_CALLER_TOMBSTONE = ""
