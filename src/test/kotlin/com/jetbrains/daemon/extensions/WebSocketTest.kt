/*
 * Tests WebSocket calls to an extension through the daemon routes. The tests check that frames are
 * echoed and that the close reason follows how the extension ends the stream. A separate test
 * checks that ExtensionStreamingCallRendezvous hands a failure to the call's connect. The session
 * helper sends every message first, then collects text frames until the server closes, then reads
 * the close reason.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.proxy.ExtensionStreamingCallRendezvous
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class WebSocketTest {
  /** Opens a WebSocket on [path], sends [messages], and answers the texts received and the close reason. */
  private suspend fun HttpClient.session(path: String, vararg messages: String): Pair<List<String>, CloseReason?> {
    val texts = mutableListOf<String>()
    var reason: CloseReason? = null
    webSocket(path) {
      for (message in messages) send(Frame.Text(message))
      // The incoming channel ends when the session closes, so closeReason is complete by the time
      // it is awaited.
      for (frame in incoming) if (frame is Frame.Text) texts += frame.readText()
      reason = closeReason.await()
    }
    return texts to reason
  }

  @Test
  fun `a WebSocket becomes a streaming call whose frames are copied both ways`() = daemonTest { client ->
    val id = client.installed(uniqueId("stream"))
    // Each message must come back before the next one is sent.
    client.webSocket("/ext/$id/ws/echo") {
      for (message in listOf("one", "two", "three")) {
        send(Frame.Text(message))
        assertEquals(message, (incoming.receive() as Frame.Text).readText())
      }
    }
  }

  @Test
  fun `how the extension ends the stream decides the close`() = daemonTest { client ->
    val id = client.installed(uniqueId("ends"))
    // The end route sends "bye" and closes normally.
    assertEquals(listOf("bye") to CloseReason.Codes.NORMAL, client.session("/ext/$id/ws/end").let { it.first to it.second?.knownReason })

    // A failing extension closes the socket as an internal error, with the extension's error text
    // in the message.
    val (_, failed) = client.session("/ext/$id/ws/fail")
    assertEquals(CloseReason.Codes.INTERNAL_ERROR, failed?.knownReason)
    assertContains(failed!!.message, "no streams here")

    // An extension that exits between frames closes the client's socket as retriable.
    val (_, vanished) = client.session("/ext/$id/ws/die", "x")
    assertEquals(CloseReason.Codes.TRY_AGAIN_LATER, vanished?.knownReason)
  }

  @Test
  fun `a failure from the extension fails the call's connect, not its caller`() = runBlocking {
    val rendezvous = ExtensionStreamingCallRendezvous()
    // UNDISPATCHED runs callStream up to its first suspension before respondCallFailure. By then
    // the call is waiting under t1.
    val call = async(start = CoroutineStart.UNDISPATCHED) { runCatching { rendezvous.callStream("t1") { it.connect() } } }
    // The failure is thrown from connect inside callStream, and runCatching catches it there.
    rendezvous.respondCallFailure("t1", IllegalStateException("refused"))
    assertEquals("refused", call.await().exceptionOrNull()?.message)
  }
}
