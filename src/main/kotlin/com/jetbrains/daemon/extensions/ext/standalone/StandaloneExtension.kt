/*
 * Runs a standalone extension for one session by building a launcher for it and handing that
 * launcher and the caller's block to the shared process registry.
 */
package com.jetbrains.daemon.extensions.ext.standalone

import com.jetbrains.daemon.extensions.ext.Extension
import com.jetbrains.daemon.extensions.process.ExtensionProcesses
import java.nio.file.Path

/**
 * Represents a standalone extension process started from scratch with a given command.
 */
internal class StandaloneExtension(
  override val extensionId: String,
  val command: List<String>,
  val bundleDirectory: Path,
  val extensionSocketPath: Path,
  val processes: ExtensionProcesses,
) : Extension {
  override suspend fun runExtension(sessionToken: String, block: suspend () -> Nothing) {
    // A fresh launcher per call carries this session's token into the startup arguments the
    // spawned process receives.
    val processLauncher = StandaloneExtensionProcessLauncher(this, sessionToken)
    processes.withExtensionProcess(processLauncher, block)
  }
}
