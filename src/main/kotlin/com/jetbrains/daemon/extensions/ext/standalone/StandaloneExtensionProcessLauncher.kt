/*
 * Starts a standalone extension's process and gives it its startup arguments. spawn prepares
 * directories, launches the command in the data directory with output appended to log files, then
 * writes JSON-encoded ExtensionArgs to stdin. The key ties the launcher to the extension id.
 */
package com.jetbrains.daemon.extensions.ext.standalone

import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.daemon.extensions.ExtensionPaths
import com.jetbrains.daemon.extensions.impl.LOG
import com.jetbrains.daemon.extensions.process.ExtensionProcessLauncher
import com.jetbrains.daemon.extensions.process.standaloneExtensionProcessKey
import com.jetbrains.daemon.extensions.startup.ExtensionArgs
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories

internal class StandaloneExtensionProcessLauncher(
  private val extension: StandaloneExtension,
  private val sessionToken: String,
) : ExtensionProcessLauncher {

  private val extensionId get() = extension.extensionId
  private val command get() = extension.command
  private val bundleDirectory get() = extension.bundleDirectory
  private val extensionSocketPath get() = extension.extensionSocketPath
  /**
   * Rebuilt from the id on every access.
   */
  private val paths get() = ExtensionPaths(extensionId)

  override val key: String
    get() = standaloneExtensionProcessKey(extensionId)

  override fun spawn(): Process {
    // createDirectories leaves existing directories alone, so repeated launches are fine.
    paths.log.createDirectories()
    val processBuilder = ProcessBuilder(command).apply {
      directory(paths.data.createDirectories().toFile())
      // Appending keeps output from earlier runs instead of truncating the files.
      redirectOutput(ProcessBuilder.Redirect.appendTo(paths.processStdout.toFile()))
      redirectError(ProcessBuilder.Redirect.appendTo(paths.processStderr.toFile()))
    }
    val extensionProcess = processBuilder.start()
    LOG.info("Started extension '$extensionId' (${extensionProcess.pid()}): ${command.joinToString(" ")}")
    // If the args cannot be delivered, the process is killed before the error propagates, so no
    // half-started extension is returned.
    try {
      writeArgs(extensionProcess)
    }
    catch (t: Throwable) {
      // Kill the process, keeping any failure of that as suppressed on the original error
      AutoCloseable { extensionProcess.destroyForcibly() }.use { throw t }
    }
    return extensionProcess
  }

  // The startup arguments are passed to the extension as JSON over its stdin
  private fun writeArgs(process: Process) {
    val args = extensionArgs()
    // Closing stdin after the write gives the extension end of input, so it can read the args
    // until EOF.
    process.outputStream.use {
      it.write(serverJson.encodeToString(ExtensionArgs.serializer(), args).toByteArray())
    }
    LOG.debug("'$extensionId': args written")
  }

  /**
   * Each directory is created if missing and passed as an absolute path, so the extension need not
   * resolve paths against its working directory.
   */
  private fun extensionArgs() = ExtensionArgs(
    sessionToken = sessionToken,
    extensionId = extensionId,
    bundleDirectory = bundleDirectory.absolutePathString(),
    dataDirectory = paths.data.createDirectories().absolutePathString(),
    cacheDirectory = paths.cache.createDirectories().absolutePathString(),
    logDirectory = paths.log.createDirectories().absolutePathString(),
    daemonSocketPath = DaemonSocket.getSocketPath(),
    extensionSocketPath = extensionSocketPath.absolutePathString(),
  )
}
