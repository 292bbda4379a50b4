/*
 * Checks that a daemon handler can tell which extension is calling from the session-token header.
 * The test adds a /whoami route that prints call.extensionCaller and installs an extension. It
 * then reads the startup arguments the extension reports on /info. Finally it compares what whoami
 * returns for the real token, an unknown token and no header, and polls until the token stops
 * matching after the extension stops.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.client.shared.EXTENSION_ROUTE_PREFIX
import com.jetbrains.daemon.extensions.endpoints.server.extensionCaller
import com.jetbrains.daemon.extensions.startup.ExtensionArgs
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlin.io.path.Path
import kotlin.io.path.isDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class CallerTest {
  @Test
  fun `a handler reads the extension that calls with its session token`() = daemonTest { client ->
    // Another handler of the daemon.
    application {
      routing { get("/whoami") { call.respondText(call.extensionCaller.toString()) } }
    }
    // The header is set only for a non-null token, so whoami(null) sends a request with no header
    // at all.
    suspend fun whoami(token: String?) = client.get("/whoami") { token?.let { header("x-jetbrainsd-extension-session-token", it) } }.bodyAsText()

    val id = client.installed(uniqueId("caller"))
    val info = Json.parseToJsonElement(client.get("/$EXTENSION_ROUTE_PREFIX/$id/info").bodyAsText()).jsonObject
    // The arguments the extension read from its stdin, decoded strictly.
    val args = Json.decodeFromJsonElement(ExtensionArgs.serializer(), info.getValue("args"))
    assertEquals(id, args.extensionId)
    assertTrue(Path(args.dataDirectory).isDirectory() && Path(args.bundleDirectory).isDirectory())

    assertEquals(id, whoami(args.sessionToken))
    // An unknown token yields "", but a missing header yields "null", so the two cases stay
    // distinguishable.
    assertEquals("", whoami("no-such-token"))
    assertEquals("null", whoami(null))
    // Once the extension has stopped (idle), its token names no running extension.
    withTimeout(10.seconds) { while (whoami(args.sessionToken) != "") delay(100.milliseconds) }
  }
}
