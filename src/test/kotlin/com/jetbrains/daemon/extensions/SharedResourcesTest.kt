/*
 * Tests SharedResources with a Runner that counts starts and records how each run ended. The test
 * helper builds SharedResources on its own SupervisorJob scope and cancels that scope afterwards,
 * which ends any resource still running. The tests cover three cases: concurrent users sharing one
 * running resource, a stop after a full idle period, and stopResource ending current users while
 * new ones wait.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.resources.ResourceRunner
import com.jetbrains.daemon.extensions.resources.ResourceStopException
import com.jetbrains.daemon.extensions.resources.SharedResources
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class SharedResourcesTest {
  /** Runs resource "id#n" for the n-th start, and keeps how each run ended. */
  private class Runner : ResourceRunner<String> {
    /**
     * One counter serves every resource id, so the n in "id#n" counts starts overall. After a#1,
     * the first run of b is b#2.
     */
    val starts = AtomicInteger()
    val ends: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    /**
     * block returns Nothing, so a run ends only by an exception. The exception is recorded and
     * rethrown.
     */
    override suspend fun runResource(resourceId: String, block: suspend (String) -> Nothing): Nothing {
      val n = starts.incrementAndGet()
      try {
        block("$resourceId#$n")
      } catch (t: Throwable) {
        ends += t
        throw t
      }
    }
  }

  private fun test(idleTimeout: Duration, block: suspend CoroutineScope.(SharedResources<String>, Runner) -> Unit) = runBlocking {
    // The SupervisorJob has no parent, so a failing resource does not cancel runBlocking. The
    // cancel in finally ends the runs that are still going.
    val scope = CoroutineScope(coroutineContext + SupervisorJob())
    val runner = Runner()
    try {
      block(SharedResources(scope, "test", idleTimeout, runner), runner)
    } finally {
      scope.cancel()
    }
  }

  @Test
  fun `concurrent users share one resource`() = test(1.minutes) { resources, runner ->
    val seen = (1..3).map { async { resources.withResource("a") { delay(50.milliseconds); it } } }.awaitAll()
    assertEquals(listOf("a#1", "a#1", "a#1"), seen)
    // b has its own run, the second start overall.
    assertEquals("b#2", resources.withResource("b") { it })
    assertEquals(2, runner.starts.get())
  }

  @Test
  fun `a resource stops only after a whole idle period without users`() = test(300.milliseconds) { resources, runner ->
    resources.withResource("a") { }
    // 200 ms is less than the 300 ms idle timeout, so a is still running.
    delay(200.milliseconds)
    // A use in between starts the idle period again.
    resources.withResource("a") { }
    delay(200.milliseconds)
    // 400 ms have passed since the first use but only 200 ms since the last, so no run has ended.
    assertEquals(emptyList(), runner.ends.toList())
    // Now 500 ms have passed since the last use, more than the timeout, and the run has ended
    // once.
    delay(300.milliseconds)
    assertEquals(1, runner.ends.size)
    // The next use needs a new run, the second start.
    assertEquals("a#2", resources.withResource("a") { it })
  }

  @Test
  fun `a stop ends the users and holds new ones until its block is done`() = test(1.minutes) { resources, runner ->
    val holding = CompletableDeferred<Unit>()
    // The user signals once it holds the resource and then waits forever, so only the stop can end
    // it.
    val user = async { runCatching { resources.withResource("a") { holding.complete(Unit); CompletableDeferred<Unit>().await() } } }
    holding.await()
    var waiting: Deferred<String>? = null
    // While the stop block runs, a new user gets 200 ms. The start count stays at 1, so the new
    // user waits instead of starting the resource.
    resources.stopResource("a", "an upgrade") {
      waiting = async { resources.withResource("a") { it } }
      delay(200.milliseconds)
      assertEquals(1, runner.starts.get())
    }
    // The held user fails with ResourceStopException, and the first run has ended exactly once.
    assertIs<ResourceStopException>(user.await().exceptionOrNull())
    assertEquals(1, runner.ends.size)
    // Once the block is done, the waiting user gets the second run.
    assertEquals("a#2", waiting!!.await())
  }
}
