/*
 * Stand-in for the host daemon's start: it creates the daemon's coroutine scope, initializes the
 * extensions and serves their routes with Ktor CIO on the daemon's own Unix socket until stopped.
 */
package com.jetbrains.app.daemon

import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.daemon.extensions.endpoints.server.installDaemonExtensionsApi
import com.jetbrains.daemon.extensions.init.ExtensionRoutes
import com.jetbrains.daemon.extensions.init.initExtensions
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.cio.unixConnector
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.HttpRequestLifecycle
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

fun main() {
  // The scope runs on its own threads, so it keeps running while the server blocks this one.
  val cs = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val routes = runBlocking { initExtensions(cs, Dispatchers.Default) }
  daemonServer(routes).start(wait = true)
}

/** The daemon's HTTP server, serving [routes] on the daemon's own Unix socket. */
fun daemonServer(routes: ExtensionRoutes): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
  val socketPath = DaemonSocket.getSocketPath()
  // A daemon that was killed leaves its socket file behind.
  Files.createDirectories(Paths.get(socketPath).parent)
  Files.deleteIfExists(Paths.get(socketPath))
  return embeddedServer(CIO, configure = { unixConnector(socketPath) }) {
    daemonModule(routes)
  }
}

fun Application.daemonModule(routes: ExtensionRoutes) {
  // A client that goes away cancels its call, and with it the extension call it made.
  install(HttpRequestLifecycle) { cancelCallOnClose = true }
  install(WebSockets)
  install(routes.callerPlugin)
  routing {
    installDaemonExtensionsApi(routes.server)
    routes.router.install(this)
  }
}
