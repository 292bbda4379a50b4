/*
 * Forwards client HTTP and WebSocket traffic under /ext/{extensionId}/{path...} to a daemon
 * extension chosen by that id. A route-scoped plugin first checks that the id names an installed
 * extension and stores it in the call attributes. The handlers then read it back from there.
 * WebSocket upgrades go to forwardChannel, which pumps frames in both directions through proxy.
 * Every other request goes to forwardUnary, which relays one text body and maps the extension's
 * reply or failure to an HTTP response.
 *
 * Translates the failure codes that extensions report for a call into HTTP status codes.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.app.daemon.aqua.shared.AquaStreamAborted
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import com.jetbrains.app.daemon.endpoints.runtime.shared.RetriableSessionFailure
import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.extensions.ExtensionUnavailableException
import com.jetbrains.daemon.extensions.Extensions
import com.jetbrains.daemon.extensions.client.shared.EXTENSION_ROUTE_PREFIX
import com.jetbrains.daemon.extensions.entities.ExtensionEntity
import com.jetbrains.daemon.extensions.protocol.shared.CallFailureCode
import com.jetbrains.daemon.extensions.proxy.ExtensionCallFailedException
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import kotlin.coroutines.CoroutineContext

/**
 * Daemon service that forwards client requests to and from daemon extensions.
 *
 * Extensions serve their HTTP calls everywhere under a prefix /ext/extension-id/...
 */
class ExtensionRouter(
    private val extensions: Extensions,

    /** Context that the WebSocket forwarding runs in. */
    private val rhizomeContext: CoroutineContext,
) {
    /**
     * Shared between resolveExtension, which writes it, and both handlers, which read it. Reading
     * it with attributes[] throws if the plugin has not run first.
     */
    private val extensionIdKey = AttributeKey<String>("DaemonExtensionId")

    fun install(routing: Route) {
        // onCall runs for every call on this route before the webSocket or handle blocks. An
        // unknown id is therefore rejected before any upgrade or body read happens.
        val extensionResolver = createRouteScopedPlugin("DaemonExtensionResolver") {
            onCall { call ->
                resolveExtension(call)
            }
        }
        // The tailcard captures all remaining segments. For /ext/playground/some/api, extensionId
        // is playground and path is [some, api].
        routing.route("/$EXTENSION_ROUTE_PREFIX/{extensionId}/{path...}") {
            install(extensionResolver)

            webSocket {
                val extensionId = call.attributes[extensionIdKey]
                forwardChannel(extensionId, this)
            }

            handle {
                val extensionId = call.attributes[extensionIdKey]
                forwardUnary(extensionId, call)
            }
        }
    }

    /** Checks that an extension serves the id from the path and puts that into the call attributes. */
    private fun resolveExtension(call: ApplicationCall) {
        val extensionId = call.requiredParameter("extensionId")

        // Unknown ids end the call with NotFoundException, so the attribute is never set for them.
        if (ExtensionEntity.find(extensionId) == null)
            throw NotFoundException("No installed extension serves /$extensionId")

        call.attributes.put(extensionIdKey, extensionId)
    }

    /** E.g. for a GET request to ```/ext/playground/some/api``` this will be ```/some/api``` */
    private fun requestPath(call: ApplicationCall) =
        call.parameters.getAll("path").orEmpty()
            .joinToString(separator = "/", prefix = "/")

    private suspend fun forwardUnary(extensionId: String, call: ApplicationCall) {
        // A request with no charset in Content-Type is decoded as UTF-8. A Content-Type that
        // cannot be parsed is turned into a BadRequestException.
        val contentCharset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        }
        catch (cause: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
                cause)
        }
        // The whole body is read as text, and an empty body is passed on as null. A GET with no
        // content therefore reaches callUnary with a null body.
        val body =
            call.receive<ByteReadChannel>()
                .readRemaining()
                .readText(contentCharset)
                .ifEmpty { null }

        try {
            // The connection is only used inside this block, so the response is sent before
            // connect returns.
            extensions.connect(extensionId) { connection ->
                when (val responseBody = connection.callUnary(requestPath(call), body)) {
                    // A null reply from the extension becomes 204 with an empty body. Any other
                    // reply is sent as JSON with status 200.
                    null -> call.respondText("", status = HttpStatusCode.NoContent)

                    else -> call.respondJson(HttpStatusCode.OK, responseBody)
                }
            }
        }
        catch (t: ExtensionCallFailedException) {
            LOG.debug("Extension call failed", t)
            // The extension's failure code sets the HTTP status. The body is the exception
            // message, or a fallback naming the extension, serialized as a JSON string.
            call.respondJson(t.failureCode.toHttpStatusCode(), t.message
                     ?: "Extension '$extensionId' failed the call", serializer<String>(), serverJson)
        }
        catch (t: ExtensionUnavailableException) {
            LOG.debug("Extension unavailable", t)
            // Both failure paths answer with a JSON string rather than rethrowing, so the client
            // always gets a response.
            call.respondJson(HttpStatusCode.ServiceUnavailable, t.message
                     ?: "Extension '$extensionId' is gone", serializer<String>(), serverJson)
        }
    }

    private suspend fun forwardChannel(extensionId: String, session: DefaultWebSocketServerSession) {
        // The whole forwarding session, including both pump loops in proxy, runs in
        // rhizomeContext.
        withContext(rhizomeContext) {
            val path = requestPath(session.call)
            // The path is computed once and used both to open the extension stream and in error
            // messages.
            session.serverWebSocketInOut(path) { clientWire ->
                try {
                    extensions.connect(extensionId) { connection ->
                        connection.callStream(path) { extensionWire ->
                            proxy(clientWire, extensionWire)
                        }
                    }
                }
                catch (t: ExtensionUnavailableException) {
                    LOG.debug("Extension unavailable", t)
                    // Wrapping the error in RetriableSessionFailure lets the session layer treat a
                    // vanished extension as retriable rather than fatal.
                    throw RetriableSessionFailure("The extension serving '$path' is gone", t)
                }
                catch (t: AquaStreamAborted) {
                    // The extension side aborted the stream: log it and let the client retry the session
                    RetriableSessionFailure("Extension unexpectedly disconnected", t).also { error ->
                        LOG.warn(error)
                        throw error
                    }
                }
            }
        }
    }
    /**
     * Copies client text frames to the extension as bytes and extension bytes back to the client
     * as text frames, until the extension side ends.
     */
    private suspend fun proxy(
        clientWire: Duplex<Frame.Text, Frame.Text>,
        extensionWire: Duplex<ByteArray, ByteArray>,
    ) {
        coroutineScope {
            // Client-to-extension runs in a child coroutine so that both directions flow at once.
            val fromClient = launch {
                for (frame in clientWire.incoming) {
                    extensionWire.outgoing.send(frame.readBytes())
                }
            }

            // This loop ends when the extension closes its incoming channel.
            for (bytes in extensionWire.incoming) {
                // The true flag marks each frame as final, so every extension message goes out as
                // one complete text frame.
                clientWire.outgoing.send(Frame.Text(true, bytes))
            }
            clientWire.outgoing.close()
            // Without this cancel, coroutineScope would wait until the client stopped sending,
            // even though the extension side is already done.
            fromClient.cancel()
        }
    }

}

private val LOG = Logger.tag("extensions")

/**
 * The when has no else branch, so adding a new failure code breaks compilation here until that
 * code is given a status.
 */
private fun CallFailureCode.toHttpStatusCode(): HttpStatusCode =
  when (this) {
    CallFailureCode.BadRequest -> HttpStatusCode.BadRequest
    CallFailureCode.NotFound -> HttpStatusCode.NotFound
    CallFailureCode.Conflict -> HttpStatusCode.Conflict
    CallFailureCode.InternalError -> HttpStatusCode.InternalServerError
  }
