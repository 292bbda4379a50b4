/*
 * Stand-in for the host's install decision: whether a requested version must be installed or the
 * active one kept.
 */
package com.jetbrains.app.daemon.installation

import com.jetbrains.app.tool.version.Version

sealed interface InstallationDecision {
  object Keep : InstallationDecision
  object Install : InstallationDecision
}

/**
 * Keeps the active version when it is newer than [requested], or equal and not a snapshot (a
 * snapshot is installed again); installs otherwise, and always when [force] is set.
 */
fun shouldInstall(requested: Version, force: Boolean, activeVersion: () -> Version?): InstallationDecision {
  val active = activeVersion()
  return when {
    force || active == null -> InstallationDecision.Install
    active > requested || (active == requested && !requested.isSnapshot()) -> InstallationDecision.Keep
    else -> InstallationDecision.Install
  }
}
