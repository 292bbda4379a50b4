/*
 * Stand-in for the host's Unix domain socket helper: a socket path must fit in sun_path (108
 * bytes on Linux, the terminating NUL included).
 */
package com.jetbrains.app.network

import java.nio.file.Path

object UnixDomainSocketsUtil {
  const val maxUdsPathLength: Int = 107

  fun isValidUdsPath(path: Path): Boolean = path.toString().toByteArray().size <= maxUdsPathLength
}
