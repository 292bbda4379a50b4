/*
 * Holds the result of a successful bundle validation: the normalized directory, the parsed
 * manifest and the resolved entrypoint file.
 */
package com.jetbrains.daemon.extensions.bundle

import com.jetbrains.daemon.extensions.manifest.ExtensionManifest
import java.nio.file.Path

class ExtensionBundle(
    val versionDirectory: Path,
    val manifest: ExtensionManifest,
    val entrypointPath: Path
)
