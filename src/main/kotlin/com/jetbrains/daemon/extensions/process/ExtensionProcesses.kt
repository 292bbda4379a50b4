/*
 * Spawns extension processes, keeps a record of each one keyed by process key with its pid and
 * process token, and stops them when the caller's work ends. withExtensionProcess runs spawn,
 * record and terminate in one coroutine scope, and a watcher fails that scope if the process exits
 * first. terminate waits, then escalates from destroy to destroyForcibly, then deletes the record.
 * reconcileSafe kills leftover recorded processes whose token still matches and clears every
 * record.
 */
package com.jetbrains.daemon.extensions.process

import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.extensions.entities.ExtensionProcessEntity
import com.jetbrains.daemon.extensions.impl.LOG
import com.jetbrains.daemon.extensions.impl.SHUTDOWN_GRACE_PERIOD
import com.jetbrains.daemon.extensions.startup.ExtensionExitCode
import fleet.kernel.change
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration

class ExtensionProcesses {
  /**
   * Spawns the process described by [launcher], records it and runs [block].
   * When [block] ends, everything is cleaned up:
   *  - the process exit is awaited (then `destroy`->`destroyForcibly`)
   *  - the process record is deleted
   * If the process exits by itself, the scope fails with [ExtensionProcessExitException].
   * */
  internal suspend fun withExtensionProcess(launcher: ExtensionProcessLauncher, block: suspend () -> Nothing): Nothing = coroutineScope {
    val processKey = launcher.key
    val process = launcher.spawn()
    // The watcher runs alongside block. If the process exits first, its exception fails the
    // coroutineScope, which cancels block and runs the finally.
    val exitWatcher = launch(CoroutineName("extension-process-exit-watcher-$processKey")) {
      process.onExit().await()
      val exitCode = ExtensionExitCode(process.exitValue())
      throw ExtensionProcessExitException("Extension process '$processKey' exited with code '$exitCode'")
    }
    try {
      record(processKey, process)
      block()
    }
    finally {
      // Cancelled before terminate so that the expected exit during shutdown does not throw
      // ExtensionProcessExitException.
      exitWatcher.cancel()
      // cancelled: clean up in a non-cancelled context
      withContext(NonCancellable) {
        terminate(processKey, process)
      }
    }
  }

  suspend fun record(processKey: String, process: Process) {
    val processToken = processTokenSafe(process.pid())
    change {
      val oldEntity = ExtensionProcessEntity.find(processKey)
      // Any older record under the same key is replaced, so a key never has more than one record.
      if (oldEntity != null) {
        delete(oldEntity)
      }
      ExtensionProcessEntity.create(processKey, process.pid(), processToken)
    }
  }

  suspend fun terminate(processKey: String, process: Process) {
    withContext(NonCancellable) {
      // Each wait lasts up to SHUTDOWN_GRACE_PERIOD, so a process that ignores destroy costs up to
      // three periods. The first wait lets it exit on its own.
      if (!awaitExit(process.toHandle(), SHUTDOWN_GRACE_PERIOD)) {
        process.destroy()
        if (!awaitExit(process.toHandle(), SHUTDOWN_GRACE_PERIOD)) {
          process.destroyForcibly()
          awaitExit(process.toHandle(), SHUTDOWN_GRACE_PERIOD)
        }
      }
      try {
        change {
          ExtensionProcessEntity.find(processKey)?.let {
            delete(it)
          }
        }
      }
      catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        warn(LOG, "Failed to delete the process record for '$processKey'", t)
      }
    }
  }

  /**
   * Kills the still running processes of the recorded entries and deletes
   * all process records; failures are logged.
   * */
  suspend fun reconcileSafe() = try {
    reconcile()
  }
  catch (t: Throwable) {
    // Rethrows if this coroutine was cancelled, so cancellation is not logged as a reconcile
    // failure.
    currentCoroutineContext().ensureActive()
    warn(LOG, "Failed to reconcile processes", t)
  }

  private suspend fun reconcile() {
    val stale = ExtensionProcessEntity.all().toList()
    for (entity in stale) {
      // Pids with no live process are skipped, and their records are still deleted below.
      val handle = ProcessHandle.of(entity.pid).getOrNull() ?: continue
      // A live process whose current token differs from the recorded one is left running, because
      // the pid may have been reused. Records without a token are never killed.
      if (handle.isAlive() && isRecordedProcess(handle, entity)) {
        warn(LOG, "Killing a stale extension process ${entity.pid} ('${entity.processKey}')")
        handle.destroy()
        if (!awaitExit(handle, SHUTDOWN_GRACE_PERIOD)) {
          handle.destroyForcibly()
          awaitExit(handle, SHUTDOWN_GRACE_PERIOD)
        }
      }
    }
    // Every record is deleted, including those whose process was skipped or survived.
    change {
      ExtensionProcessEntity.all().forEach {
        delete(it)
      }
    }
  }

  private fun isRecordedProcess(handle: ProcessHandle, entity: ExtensionProcessEntity): Boolean {
    val recordedToken = entity.processToken
    if (recordedToken == null) {
      warn(LOG, "Not killing ${entity.pid} ('${entity.processKey}'): process token is not recorded")
      return false
    }
    return processTokenSafe(entity.pid) == recordedToken
  }

  /**
   * Returns true once onExit completes within the timeout. On timeout it falls back to whether the
   * handle is still alive.
   */
  private suspend fun awaitExit(handle: ProcessHandle, timeout: Duration): Boolean =
    withTimeoutOrNull(timeout) { handle.onExit().await(); true } ?: !handle.isAlive()
}
