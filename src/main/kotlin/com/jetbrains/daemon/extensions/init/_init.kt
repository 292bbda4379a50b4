/*
 * Wires up the extension subsystem. It registers the entity types, reconciles extension processes,
 * creates the shared rendezvous objects and the extensions runtime, and starts the protocol server
 * in a background coroutine. Finally it returns the routes the HTTP side needs. The resolver
 * receives the socket path through a deferred, so everything can be built before the server is up.
 */
package com.jetbrains.daemon.extensions.init

import com.jetbrains.app.daemon.aqua.server.withAquaServer
import com.jetbrains.daemon.extensions.endpoints.server.DaemonExtensionsApiServerImpl
import com.jetbrains.daemon.extensions.endpoints.server.ExtensionProtocolApiServerImpl
import com.jetbrains.daemon.extensions.endpoints.server.ExtensionRouter
import com.jetbrains.daemon.extensions.endpoints.server.extensionCallerPlugin
import com.jetbrains.daemon.extensions.entities.ExtensionEntity
import com.jetbrains.daemon.extensions.entities.ExtensionProcessEntity
import com.jetbrains.daemon.extensions.impl.ExtensionResolver
import com.jetbrains.daemon.extensions.impl.ExtensionsImpl
import com.jetbrains.daemon.extensions.install.ExtensionInstaller
import com.jetbrains.daemon.extensions.process.ExtensionProcesses
import com.jetbrains.daemon.extensions.protocol.server.extensionProtocolV1StreamHandler
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.proxy.ExtensionStreamingCallRendezvous
import com.jetbrains.daemon.extensions.runtime.ControlStreamRendezvous
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import java.nio.file.Path

/**
 * Initializes subsystems required by the extensions.
 */
suspend fun initExtensions(cs: CoroutineScope, rhizomeContext: CoroutineContext): ExtensionRoutes {
    // Registers both entity types in a single change before any of the objects below are created.
    change {
        register(ExtensionEntity)
        register(ExtensionProcessEntity)
    }

    val processes = ExtensionProcesses()
    processes.reconcileSafe()

    // The same connections and streamingCalls instances go to ExtensionsImpl and to the protocol
    // server, and connections also goes to the caller plugin; sharing these instances is how the
    // sides meet.
    val connections = ControlStreamRendezvous<ExtensionToDaemon, DaemonToExtension>()
    val streamingCalls = ExtensionStreamingCallRendezvous()
    // The socket path of the protocol server, completed by the server coroutine once the server runs,
    // or completed exceptionally if starting it fails.
    val extensionSocket = CompletableDeferred<Path>()
    // The resolver gets the deferred rather than a path, so it can be built before the server
    // coroutine has picked a socket.
    val resolver = ExtensionResolver(processes, extensionSocket)
    val extensions = ExtensionsImpl(cs, resolver, connections, streamingCalls)

    // The server is launched, not awaited, so initExtensions returns without waiting for it to
    // start.
    cs.launch(CoroutineName("extension-protocol-server")) {
        try {
            val extensionSocketPath = newExtensionSocketPath()
            val protocolApi = ExtensionProtocolApiServerImpl(connections, streamingCalls)
            val aquaHandler = extensionProtocolV1StreamHandler(protocolApi)
            // NonCancellable keeps the server block running even if cs is cancelled, so it ends
            // only when awaitCompleted returns or something throws.
            withContext(NonCancellable) {
                withAquaServer(extensionSocketPath, aquaHandler) {
                    // The path is completed inside the withAquaServer block, so it is handed out
                    // only once that block is entered.
                    extensionSocket.complete(extensionSocketPath)
                    // Keep the server up until the extensions have completed.
                    extensions.awaitCompleted()
                }
            }
        } catch (e: Throwable) {
            // Any failure, including one from newExtensionSocketPath, fails the deferred so its
            // waiters get the error instead of hanging; if the path was already completed, this
            // call has no effect. The error is then rethrown into the coroutine.
            extensionSocket.completeExceptionally(e)
            throw e
        }
    }

    // These objects are built without waiting for the server; only the extensionSocket deferred
    // signals when it runs.
    val installer = ExtensionInstaller(extensions)
    val extensionCallerPlugin = extensionCallerPlugin(connections)
    val serverImpl = DaemonExtensionsApiServerImpl(installer)
    val router = ExtensionRouter(extensions, rhizomeContext)

    return ExtensionRoutes(
        callerPlugin = extensionCallerPlugin,
        server = serverImpl,
        router = router,
    )
}
