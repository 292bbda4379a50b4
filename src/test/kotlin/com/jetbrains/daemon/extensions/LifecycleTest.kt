/*
 * Tests the lifecycle of standalone extension processes through the daemon's HTTP routes. Each
 * test installs a test bundle under daemonTest, reads the pid and version from the extension's
 * info route, and checks the operating system process. The helpers turn the info JSON into plain
 * strings, ask ProcessHandle whether a pid is alive, and poll until it exits or ten seconds pass.
 * The last test writes process records before the daemon starts, so its runBlocking must come
 * before daemonTest.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.entities.ExtensionProcessEntity
import com.jetbrains.daemon.extensions.process.ExtensionProcesses
import com.jetbrains.daemon.extensions.process.standaloneExtensionProcessKey
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.TimeUnit
import kotlin.jvm.optionals.getOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class LifecycleTest {
  /**
   * toString on a JSON string keeps its quotes, so trim removes them. Both {"pid":"42"} and
   * {"pid":42} give "42".
   */
  private suspend fun HttpClient.info(id: String) =
    Json.parseToJsonElement(get("/ext/$id/info").bodyAsText()).jsonObject.mapValues { it.value.toString().trim('"') }

  /**
   * A pid with no process, or one that has ended, counts as not alive. A pid that is not a number
   * throws NumberFormatException from toLong.
   */
  private fun alive(pid: String) = ProcessHandle.of(pid.toLong()).getOrNull()?.isAlive == true

  /**
   * Polls every 50 ms. withTimeout throws TimeoutCancellationException if the process still lives
   * after ten seconds.
   */
  private suspend fun awaitExit(pid: String) = withTimeout(10.seconds) { while (alive(pid)) delay(50.milliseconds) }

  // The tests run with JETBRAINS_DAEMON_EXTENSION_IDLE_TIMEOUT_SECONDS=2.
  @Test
  fun `an idle extension is stopped and started again by the next call`() = daemonTest { client ->
    val id = client.installed(uniqueId("idle"))
    // With the 2-second idle timeout, this process is expected to exit on its own soon after the
    // call.
    val first = client.info(id).getValue("pid")
    awaitExit(first)
    // Once the process has exited, its record is gone as well.
    assertNull(ExtensionProcessEntity.find(standaloneExtensionProcessKey(id)))
    // This call has to start a new process, so its pid differs from the first.
    val second = client.info(id).getValue("pid")
    assertNotEquals(first, second)
    assertTrue(alive(second))
  }

  @Test
  fun `a call in flight keeps the extension alive`() = daemonTest { client ->
    val id = client.installed(uniqueId("busy"))
    val pid = client.info(id).getValue("pid")
    coroutineScope {
      val slow = launch { client.get("/ext/$id/slow") }
      // The slow call stays open for 3.5 s, longer than one 2 s idle period, so only the call in
      // flight can keep the process alive.
      delay(3.5.seconds)
      assertTrue(alive(pid))
      // Without the cancel, coroutineScope would wait for the slow call to finish.
      slow.cancel()
    }
  }

  @Test
  fun `an upgrade stops the running extension and the next call runs the new version`() = daemonTest { client ->
    val id = client.installed(uniqueId("upgrade"))
    val old = client.info(id)
    assertEquals("1.0.0", old["version"])
    // The assertion follows with no wait, so the require call must have stopped the 1.0.0 process
    // before it answered.
    client.requireExtension(id, "1.1.0", testBundle(id, "1.1.0"))
    assertFalse(alive(old.getValue("pid")))
    assertEquals("1.1.0", client.info(id)["version"])
  }

  @Test
  fun `processes of an earlier daemon run are killed when their token matches, and every record is cleared`() {
    // Two sleeping processes that outlive the test unless something kills them.
    val orphan = ProcessBuilder("sleep", "60").start()
    val reused = ProcessBuilder("sleep", "60").start()
    try {
      runBlocking {
        // Recorded through ExtensionProcesses, so this record carries the token that the daemon
        // start is expected to match.
        ExtensionProcesses().record(standaloneExtensionProcessKey("orphan"), orphan)
        // Written directly with the token "another process", so the pid alone must not get this
        // process killed.
        change { ExtensionProcessEntity.create(standaloneExtensionProcessKey("reused"), reused.pid(), "another process") }
      }
      daemonTest {
        // Gives the kill up to a second to take effect.
        orphan.waitFor(1, TimeUnit.SECONDS)
        assertFalse(orphan.isAlive)
        assertTrue(reused.isAlive)
        // Both records are gone, the matched one and the unmatched one.
        assertEquals(emptyList(), ExtensionProcessEntity.all())
      }
    } finally {
      // Kills whichever process is still alive, even when an assertion failed.
      orphan.destroyForcibly()
      reused.destroyForcibly()
    }
  }
}
