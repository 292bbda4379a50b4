/*
 * Installs a versioned daemon extension from a tar bundle, or confirms that the active version
 * already satisfies the request. The public entry point validates the id and version, then
 * serializes work per extension id with a mutex. The private overload first decides whether to
 * keep the active version. Otherwise it unpacks the bundle into a fresh directory, validates the
 * manifest and checks the entrypoint's reported version. It then swaps the stored record while the
 * extension is stopped. A failure removes the new directory, and a success deletes the previous
 * bundle directory afterwards.
 *
 * Shared logger tag and extension-id pattern for the install package.
 */
package com.jetbrains.daemon.extensions.install

import com.jetbrains.app.archive.untar
import com.jetbrains.app.daemon.installation.InstallationDecision
import com.jetbrains.app.daemon.installation.shouldInstall
import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.daemon.shared.deleteRecursivelySafe
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.tool.version.Version
import com.jetbrains.daemon.extensions.DaemonExtensionPaths
import com.jetbrains.daemon.extensions.Extensions
import com.jetbrains.daemon.extensions.bundle.validateExtensionManifest
import com.jetbrains.daemon.extensions.entities.ExtensionEntity
import com.jetbrains.daemon.extensions.manifest.Entrypoint
import com.jetbrains.daemon.extensions.startup.EXTENSION_VERSION_ARG
import fleet.kernel.change
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ExtensionInstaller(private val extensions: Extensions) {
  /**
   * One lazily created Mutex per extension id; nothing here removes entries, so the map holds one
   * lock for each distinct id ever requested.
   */
  private val installationLocks = ConcurrentHashMap<String, Mutex>()

  suspend fun installExtension(extensionId: String, versionString: String, bundlePath: String?): String {
    require(extensionId.matches(EXTENSION_ID_REGEX)) {
      "Invalid extension ID '$extensionId'"
    }
    val requestedVersion = requireNotNull(Version.parseOrNull(versionString)) {
      "Cannot parse extension version '$versionString'"
    }
    // Installations of the same extension are serialized.
    return installationLocks.computeIfAbsent(extensionId) { Mutex() }.withLock {
      installExtension(extensionId, versionString, requestedVersion, bundlePath)
    }
  }

  private suspend fun installExtension(
    extensionId: String,
    versionString: String,
    requestedVersion: Version,
    bundlePath: String?
  ): String {
    val activeExtension = ExtensionEntity.find(extensionId)
    if (activeExtension != null) {
      val activeVersion = activeExtension.extensionVersion
      // An exact snapshot match with no bundle to install returns the active version without
      // consulting shouldInstall.
      if (bundlePath == null && requestedVersion.isSnapshot() && activeVersion == requestedVersion) {
        info(LOG, "Extension '$extensionId' $versionString is satisfied by the active snapshot")
        return activeVersion.toString()
      }
      val installationDecision = shouldInstall(requestedVersion, false) {
        activeVersion
      }
      // On Keep the returned string is the active version's text, not the caller's versionString.
      if (installationDecision is InstallationDecision.Keep) {
        info(LOG, "Extension '$extensionId' $versionString is satisfied by the active version $activeVersion")
        return activeVersion.toString()
      }
    }
    // Reached when nothing is active or the decision is not Keep; without a bundle there is
    // nothing to install.
    if (bundlePath == null) {
      throw ExtensionNotInstalledException("No installed version of extension '$extensionId' satisfies $versionString")
    }
    val bundle = Paths.get(bundlePath)
    require(bundle.isRegularFile()) {
      "Extension bundle does not exist: $bundlePath"
    }

    // Read before the upsert replaces the record, so the old directory can still be deleted after
    // a successful switch.
    val previousBundleDirectory = activeExtension?.bundleDirectory
    // A random id gives every installation its own directory, so unpacking never writes into the
    // bundle that is currently active.
    val bundleId = Uuid.random()
    val bundleDirectory = DaemonExtensionPaths.bundleDirectory(bundleId)
    try {
      bundleDirectory.createDirectories()
      untar(bundle, bundleDirectory)
      val installedBundle = validateExtensionManifest(extensionId, requestedVersion, bundleDirectory)
      when (installedBundle.manifest.entrypoint) {
        is Entrypoint.Standalone -> Unit
      }
      verifyExecutableExtensionVersion(installedBundle.entrypointPath, versionString)
      // The record changes only while the running extension is shut down and kept from restarting.
      extensions.shutdownPreventingRestart(extensionId) {
        change {
          ExtensionEntity.upsert(
            extensionId,
            requestedVersion,
            bundleId
          )
        }
      }
    }
    catch (t: Throwable) {
      // Remove the partially installed bundle before propagating the failure.
      deleteRecursivelySafe(bundleDirectory, LOG)
      throw t
    }
    info(LOG, "Extension '$extensionId' $versionString is installed and active at $bundleDirectory")
    // Null on a first install; the old bundle is removed only after the new one is recorded.
    previousBundleDirectory?.let {
      deleteRecursivelySafe(it, LOG)
    }
    return versionString
  }

  private suspend fun verifyExecutableExtensionVersion(entrypoint: Path, expectedVersion: String) {
    val result = CommandRunner.runCapturingOutput(listOf(entrypoint.absolutePathString(), EXTENSION_VERSION_ARG))
    // getOrThrow rethrows a capture failure before the exit code is examined.
    val output = result.output.getOrThrow()
    if (result.exitCode != 0) {
      error("Extension verification failed with exit code ${result.exitCode}:\n$output")
    }
    // Output must be exactly one line; a trailing line break, as in "1.2.0\n", is dropped first.
    check(output.trimEnd('\r', '\n').lines().single() == expectedVersion) {
      "The extension reports a version different from the manifest version '$expectedVersion':\n$output"
    }
  }
}

private val LOG: Logger = Logger.tag("extension-install")

/**
 * Runs of lowercase letters or digits joined by single '.', '_' or '-': "my-ext.v2" fits, "a..b"
 * and "-a" do not.
 */
private val EXTENSION_ID_REGEX = Regex("[a-z0-9]+([._-][a-z0-9]+)*")
