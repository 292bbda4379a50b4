/*
 * Turns a stored extension record into a runnable Extension. resolveExtension looks up the
 * ExtensionEntity, checks its bundle with validateExtensionManifest, then picks a constructor by
 * the manifest's entrypoint kind. The shared extensionSocketPath is awaited only when a standalone
 * extension is built.
 */
package com.jetbrains.daemon.extensions.impl

import com.jetbrains.app.logger.info
import com.jetbrains.daemon.extensions.bundle.ExtensionBundle
import com.jetbrains.daemon.extensions.bundle.validateExtensionManifest
import com.jetbrains.daemon.extensions.entities.ExtensionEntity
import com.jetbrains.daemon.extensions.ext.Extension
import com.jetbrains.daemon.extensions.ext.standalone.StandaloneExtension
import com.jetbrains.daemon.extensions.manifest.Entrypoint
import com.jetbrains.daemon.extensions.process.ExtensionProcesses
import com.jetbrains.daemon.extensions.startup.EXTENSION_ENTRYPOINT_COMMAND
import kotlinx.coroutines.Deferred
import java.nio.file.Path
import kotlin.io.path.pathString

internal class ExtensionResolver(
  private val processes: ExtensionProcesses,
  private val extensionSocketPath: Deferred<Path>,
) {

  /**
   * Returns null when no entity exists for the id; the when has one branch, Entrypoint.Standalone.
   */
  internal suspend fun resolveExtension(extensionId: ExtensionId): Extension? {
    val e = ExtensionEntity.find(extensionId) ?: return null

    val installed = validateExtensionManifest(extensionId, e.extensionVersion, e.bundleDirectory)
    LOG.info("Extension '$extensionId' version '${e.extensionVersion}'")

    return when (val entrypoint = installed.manifest.entrypoint) {
      is Entrypoint.Standalone -> standaloneExtension(extensionId, installed)
    }
  }

  /**
   * The command line is the entrypoint's absolute path followed by "run"; this suspends until
   * extensionSocketPath completes.
   */
  private suspend fun standaloneExtension(extensionId: ExtensionId, installed: ExtensionBundle) =
    StandaloneExtension(
      extensionId,
      listOf(installed.entrypointPath.toAbsolutePath().pathString, EXTENSION_ENTRYPOINT_COMMAND),
      installed.versionDirectory,
      extensionSocketPath.await(),
      processes,
    )
}
