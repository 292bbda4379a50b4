/*
 * End-to-end tests of HTTP calls sent through /ext/{id}/... to installed test extensions, plus one
 * direct test of ExtensionUnaryCallRendezvous. They cover body round trips and the JSON content
 * type, and how null replies and failure codes map to statuses. They also cover unknown ids, one
 * process shared by concurrent calls, 503 when the process exits, and the call_canceled message
 * sent when a client goes away. daemonTest supplies the client, and installed and requireExtension
 * put test bundles in place.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.daemonServer
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.daemon.extensions.init.initExtensions
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.proxy.ExtensionUnaryCallRendezvous
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.unixSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HttpCallTest {
  @Test
  fun `an HTTP call reaches the extension and its answer comes back`() = daemonTest { client ->
    val id = client.installed(uniqueId("echo"))
    // The echo path returns the body unchanged; substringBefore drops any charset parameter so
    // only the media type is compared.
    val response = client.post("/ext/$id/echo") { setBody("""{"hello":[1,2]}""") }
    assertEquals(HttpStatusCode.OK, response.status)
    assertEquals("""{"hello":[1,2]}""", response.bodyAsText())
    assertEquals("application/json", response.headers["Content-Type"]?.substringBefore(';'))
  }

  @Test
  fun `answers map to statuses`() = daemonTest { client ->
    val id = client.installed(uniqueId("codes"))
    // No body reaches the extension as null, and a null reply is 204.
    assertEquals(HttpStatusCode.NoContent, client.get("/ext/$id/echo").status)
    // The null path replies with nothing even though a body was sent, giving 204.
    assertEquals(HttpStatusCode.NoContent, client.post("/ext/$id/null") { setBody("{}") }.status)
    // For example fail/CONFLICT must come back as 409 with the JSON string "failed /fail/CONFLICT"
    // as its body.
    for ((code, status) in mapOf("BAD_REQUEST" to 400, "NOT_FOUND" to 404, "CONFLICT" to 409, "INTERNAL_ERROR" to 500)) {
      val response = client.get("/ext/$id/fail/$code")
      assertEquals(status, response.status.value)
      assertEquals("\"failed /fail/$code\"", response.bodyAsText())
    }
    // An id that names no installed extension is refused with 404.
    assertEquals(HttpStatusCode.NotFound, client.get("/ext/${uniqueId("missing")}/echo").status)
  }

  @Test
  fun `a failure from the extension fails the call's await, not its caller`() = runBlocking {
    val requests = Channel<DaemonToExtension>(1)
    val rendezvous = ExtensionUnaryCallRendezvous("x", requests)
    // runCatching keeps the failure inside the async result, so it surfaces through await rather
    // than failing runBlocking.
    val call = async { runCatching { rendezvous.callUnary("t1", "/p", null) } }
    // Receiving the request first means call t1 is pending before failUnary is called for it.
    requests.receive()
    rendezvous.failUnary("t1", IllegalStateException("refused"))
    assertEquals("refused", call.await().exceptionOrNull()?.message)
  }

  @Test
  fun `concurrent calls share one process`() = daemonTest { client ->
    val id = client.installed(uniqueId("shared"))
    // Four calls run at once and each reports a pid; one distinct value means a single process
    // served all of them.
    val pids = coroutineScope { (1..4).map { async { Json.parseToJsonElement(client.get("/ext/$id/info").bodyAsText()).jsonObject["pid"] } }.awaitAll() }
    assertEquals(1, pids.toSet().size)
  }

  @Test
  fun `a process that exits is 503`() = daemonTest { client ->
    val id = client.installed(uniqueId("exits"))
    // The extension exits with code 7 during the call, and the client sees 503.
    assertEquals(HttpStatusCode.ServiceUnavailable, client.get("/ext/$id/exit/7").status)
    // Once the exit is handled, the next call starts it again.
    withTimeout(5.seconds) {
      // Polls until a call succeeds again, which needs a freshly started process.
      while (client.get("/ext/$id/null").status != HttpStatusCode.NoContent) delay(100.milliseconds)
    }

    val failing = uniqueId("failing")
    // The script answers --version with 1.0.0 so installation verification passes, then on a real
    // start discards stdin and exits with 2.
    val script = "#!/bin/sh\n[ \"$1\" = --version ] && printf 1.0.0 && exit 0\ncat >/dev/null\nexit 2\n".toByteArray()
    client.requireExtension(failing, "1.0.0", testBundle(failing, "1.0.0", script = script))
    val response = client.get("/ext/$failing/echo")
    assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
    // The exit code appears in the body as its number followed by its name.
    assertContains(response.bodyAsText(), "exited with code '2 (INVALID_USAGE)'")
  }

  @Test
  fun `a call canceled by its client sends call_canceled`() = daemonTest { testClient ->
    val id = testClient.installed(uniqueId("cancel"))
    // The test engine does not see a client go away: this goes through the daemon's own socket.
    val cs = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val socket = DaemonSocket.getSocketPath()
    // A real daemon server is started with its own scope, so that closing the client here reaches
    // the daemon.
    val server = daemonServer(initExtensions(cs, Dispatchers.Default)).start()
    try {
      HttpClient(CIO).use { client ->
        assertNull(withTimeoutOrNull(1.seconds) { client.get("http://localhost/ext/$id/slow") { unixSocket(socket) } })
      }
      // The test polls the extension's stdout file until call_canceled appears in it, for up to
      // five seconds.
      val stdout = ExtensionPaths(id).processStdout
      withTimeout(5.seconds) {
        while (!(stdout.exists() && stdout.readText().contains("call_canceled"))) delay(50.milliseconds)
      }
    } finally {
      // Stopping the server, then cancelling and joining the scope, ends every coroutine this test
      // started before it returns.
      server.stop()
      cs.cancel()
      cs.coroutineContext.job.join()
    }
  }
}
