/*
 * Bundles the Ktor caller plugin, the extensions API server and the router that initExtensions
 * returns to the HTTP side.
 */
package com.jetbrains.daemon.extensions.init

import com.jetbrains.daemon.extensions.endpoints.server.DaemonExtensionsApiServer
import com.jetbrains.daemon.extensions.endpoints.server.ExtensionRouter
import io.ktor.server.application.ApplicationPlugin

class ExtensionRoutes(
    val callerPlugin: ApplicationPlugin<Unit>,
    val server: DaemonExtensionsApiServer,
    val router: ExtensionRouter,
)
