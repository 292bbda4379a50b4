/*
 * Stand-in for the host daemon's own version, which extension manifests compare their
 * minDaemonVersion against.
 */
package com.jetbrains.app.daemon.info

import com.jetbrains.app.tool.version.Version

object DaemonVersion {
  const val CURRENT_STRING: String = "1.0.0"
  val CURRENT: Version = checkNotNull(Version.parseOrNull(CURRENT_STRING))
}
