/*
 * Stand-in for the host's endpoint runtime, server side: JSON bodies in and out of Ktor calls,
 * path parameters, and WebSocket sessions seen as a duplex of text frames.
 */
package com.jetbrains.app.daemon.endpoints.runtime.server

import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex
import com.jetbrains.app.daemon.endpoints.runtime.shared.RetriableSessionFailure
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** Decodes the body; a body that is not such JSON is a 400. */
suspend fun <T> ApplicationCall.receiveJson(serializer: KSerializer<T>, json: Json): T =
  try {
    json.decodeFromString(serializer, receiveText())
  } catch (e: SerializationException) {
    throw BadRequestException("Bad request body: ${e.message}", e)
  } catch (e: IllegalArgumentException) {
    throw BadRequestException("Bad request body: ${e.message}", e)
  }

suspend fun <T> ApplicationCall.respondJson(status: HttpStatusCode = HttpStatusCode.OK, value: T, serializer: KSerializer<T>, json: Json) =
  respondJson(status, json.encodeToString(serializer, value))

suspend fun ApplicationCall.respondJson(status: HttpStatusCode, jsonText: String) =
  respondText(jsonText, ContentType.Application.Json, status)

fun ApplicationCall.requiredParameter(name: String): String =
  parameters[name] ?: throw BadRequestException("Missing parameter '$name'")

/**
 * Runs [block] with the session's text frames. The session closes normally when the block ends,
 * as "try again later" on [RetriableSessionFailure], and as an internal error on any other failure.
 */
suspend fun DefaultWebSocketServerSession.serverWebSocketInOut(path: String, block: suspend (Duplex<Frame.Text, Frame.Text>) -> Unit) {
  val reason = try {
    coroutineScope {
      val incoming = Channel<Frame.Text>()
      val outgoing = Channel<Frame.Text>()
      val reader = launch {
        for (frame in this@serverWebSocketInOut.incoming) if (frame is Frame.Text) incoming.send(frame)
        incoming.close()
      }
      val writer = launch {
        for (frame in outgoing) send(frame)
      }
      try {
        block(Duplex(incoming, outgoing))
      } finally {
        outgoing.close()
        reader.cancel()
      }
      writer.join()
    }
    CloseReason(CloseReason.Codes.NORMAL, "")
  } catch (e: CancellationException) {
    throw e
  } catch (e: RetriableSessionFailure) {
    CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, e.message.orEmpty().take(120))
  } catch (e: Exception) {
    CloseReason(CloseReason.Codes.INTERNAL_ERROR, "'$path' failed: ${e.message}".take(120))
  }
  close(reason)
}
