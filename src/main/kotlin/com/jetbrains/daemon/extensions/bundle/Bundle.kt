/*
 * Checks an unpacked extension bundle before it is used. It reads manifest.json from the bundle
 * directory, checks the declared ID against the expected ID, the version against the expected
 * version, and the minimum daemon version against the current daemon. It then resolves the
 * entrypoint to a file inside the bundle. Each rule uses require, so the first broken rule throws
 * IllegalArgumentException and stops validation. The returned bundle holds the normalized
 * directory, the parsed manifest and the entrypoint path.
 */
package com.jetbrains.daemon.extensions.bundle

import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.os.Os
import com.jetbrains.app.tool.version.Version
import com.jetbrains.daemon.extensions.manifest.Entrypoint
import com.jetbrains.daemon.extensions.manifest.ExtensionManifest
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.decodeFromStream

private const val MANIFEST_FILE_NAME: String = "manifest.json"

@OptIn(ExperimentalSerializationApi::class)
fun validateExtensionManifest(extensionId: String, extensionVersion: Version, bundleDirectory: Path): ExtensionBundle {
    // Normalizing first lets the startsWith check in resolveBundleFile compare like with like; for
    // example, /b/./x becomes /b/x.
    val bundleDirectory = bundleDirectory.toAbsolutePath().normalize()
    // A missing or malformed manifest fails here with an I/O or serialization exception, not a
    // require failure.
    val manifest = Files.newInputStream(bundleDirectory.resolve(MANIFEST_FILE_NAME)).use { stream ->
        serverJson.decodeFromStream(ExtensionManifest.serializer(), stream)
    }

    require(manifest.id.isNotBlank()) { "Extension ID is blank" }
    require(manifest.id == extensionId) { "The bundle declares ID '${manifest.id}', expected '$extensionId'" }

    // An unparseable version string fails here rather than being compared as unequal.
    val manifestVersion = requireNotNull(Version.parseOrNull(manifest.version)) {
        "Cannot parse extension version '${manifest.version}'"
    }
    require(manifestVersion == extensionVersion) {
        "The bundle declares version '$manifestVersion', expected '$extensionVersion'"
    }

    val minDaemonVersion = requireNotNull(Version.parseOrNull(manifest.minDaemonVersion)) {
        "Cannot parse minimum compatible daemon version '${manifest.minDaemonVersion}'"
    }
    // An equal version passes; a manifest that requires a newer daemon is rejected.
    require(minDaemonVersion <= DaemonVersion.CURRENT) {
        "Extension '${manifest.id}' requires daemon $minDaemonVersion or newer, current daemon version is ${DaemonVersion.CURRENT_STRING}"
    }

    // Because this when is used as an expression, it must stay exhaustive, so any further
    // entrypoint kind needs its own branch.
    val entrypointPath = when (val entrypoint = manifest.entrypoint) {
        is Entrypoint.Standalone -> {
            require(entrypoint.executable.isNotBlank()) { "Entrypoint executable is blank" }
            val executable = resolveBundleFile(bundleDirectory, entrypoint.executable, "Entrypoint")
            // Only Unix systems carry an executable permission bit
            require(!Os.isUnix() || Files.isExecutable(executable)) { "Entrypoint '$executable' is not executable" }
            executable
        }
    }
    return ExtensionBundle(bundleDirectory, manifest, entrypointPath)
}

/**
 * Accepts only a relative, already-normalized path that leads to an existing regular file inside
 * the bundle; the what argument only labels the error messages.
 */
private fun resolveBundleFile(bundleDirectory: Path, declared: String, what: String): Path {
    val declaredPath = Paths.get(declared)
    require(!declaredPath.isAbsolute) { "$what path must be relative: '$declaredPath'" }
    // For example, "bin/run" passes but "bin/../run" fails, because normalize changes it.
    require(declaredPath.normalize() == declaredPath) { "$what path must be normalized: '$declaredPath'" }

    val resolved = bundleDirectory.resolve(declaredPath).normalize()
    // A leading "..", which normalize keeps, passes the earlier checks and is caught here; for
    // example, "../run" resolves outside the directory.
    require(resolved.startsWith(bundleDirectory)) { "$what '$resolved' points outside of the extension directory" }
    require(Files.isRegularFile(resolved)) { "$what '$resolved' does not exist" }
    return resolved
}
