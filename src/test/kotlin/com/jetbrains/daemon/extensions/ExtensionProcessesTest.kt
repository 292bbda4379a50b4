/*
 * Checks that ExtensionProcesses.terminate escalates against two real processes. One is a sleep
 * that exits when asked to stop, and the other is a shell that ignores SIGTERM. Both are recorded,
 * then terminated in parallel, with elapsed times measured from one start mark. The polite process
 * must end within its second grace period. The stubborn one must take at least two grace periods.
 * Both must be dead, with their records removed.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.entities.ExtensionProcessEntity
import com.jetbrains.daemon.extensions.impl.SHUTDOWN_GRACE_PERIOD
import com.jetbrains.daemon.extensions.process.ExtensionProcesses
import fleet.kernel.change
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class ExtensionProcessesTest {
  @Test
  fun `terminate waits, then asks the process to stop, then kills it, and drops its record`() = runBlocking {
    // The entity type is registered before record creates entities of it.
    change {
      register(ExtensionProcessEntity)
    }
    val processes = ExtensionProcesses()
    val polite = ProcessBuilder("sleep", "60").start()
    // trap '' TERM makes the shell ignore SIGTERM, so only a kill ends it.
    val stubborn = ProcessBuilder("sh", "-c", "trap '' TERM; while :; do sleep 1; done").start()
    processes.record("polite", polite)
    processes.record("stubborn", stubborn)
    val start = TimeSource.Monotonic.markNow()
    val politeStopped = async { processes.terminate("polite", polite); start.elapsedNow() }
    val stubbornStopped = async { processes.terminate("stubborn", stubborn); start.elapsedNow() }

    val politeTime = politeStopped.await()
    // Stopping before one grace period would mean terminate did not wait, and stopping after two
    // would mean the polite process needed the kill.
    assertTrue(politeTime >= SHUTDOWN_GRACE_PERIOD && politeTime < SHUTDOWN_GRACE_PERIOD * 2, "$politeTime")
    assertTrue(stubbornStopped.await() >= SHUTDOWN_GRACE_PERIOD * 2)
    assertFalse(polite.isAlive)
    assertFalse(stubborn.isAlive)
    assertNull(ExtensionProcessEntity.find("polite"))
    assertNull(ExtensionProcessEntity.find("stubborn"))
  }
}
