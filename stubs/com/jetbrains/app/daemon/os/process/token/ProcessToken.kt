/*
 * Stand-in for the host's process token: the start instant of a process, which tells a process
 * apart from a later one that reuses its pid.
 */
package com.jetbrains.app.daemon.os.process.token

import kotlin.jvm.optionals.getOrNull

/** Null when the process is not running or its start time is unknown; never throws. */
fun processTokenSafe(pid: Long): String? = try {
  ProcessHandle.of(pid).getOrNull()?.info()?.startInstant()?.getOrNull()?.toString()
} catch (e: Exception) {
  null
}
