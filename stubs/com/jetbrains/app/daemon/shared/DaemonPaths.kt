/*
 * Stand-in for the host daemon's folders and socket. Everything lies under one daemon home: the
 * system property "jetbrains.daemon.home", else the environment variable JETBRAINS_DAEMON_HOME,
 * else ~/.jetbrains-daemon.
 */
package com.jetbrains.app.daemon.shared

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

object DaemonPaths {
  val home: Path = Paths.get(
    System.getProperty("jetbrains.daemon.home")
      ?: System.getenv("JETBRAINS_DAEMON_HOME")
      ?: Paths.get(System.getProperty("user.home"), ".jetbrains-daemon").toString()
  ).toAbsolutePath().normalize()

  val dataDirectory: Path = home.resolve("data")
  val bundlesDirectory: Path = home.resolve("bundles")
  val cacheDirectory: Path = home.resolve("cache")
  val logDirectory: Path = home.resolve("log")
}

object DaemonSocket {
  /** The daemon's own HTTP socket. */
  fun getSocketPath(): String = DaemonPaths.home.resolve("daemon.sock").toString()

  val socketBaseDirectory: Path? = DaemonPaths.home
  val socketFallbackDirectory: Path? = Paths.get(System.getProperty("java.io.tmpdir"))
}

/** Deletes [path] with everything below it; a failure is logged, not thrown. */
@OptIn(ExperimentalPathApi::class)
fun deleteRecursivelySafe(path: Path, logger: Logger) {
  try {
    path.deleteRecursively()
  } catch (e: Exception) {
    logger.warn("Cannot delete $path", e)
  }
}
