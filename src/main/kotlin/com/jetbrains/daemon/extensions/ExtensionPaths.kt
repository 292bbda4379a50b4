/*
 * Derives one extension's data, cache and log folders from its ID, each inside an "ext" folder of
 * the matching daemon directory.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Path

@JvmInline
value class ExtensionPaths(private val extensionId: String) {

    val data: Path get() =
        DaemonExtensionPaths.getExtensionsDataDirectory().resolve(extensionId)

    val cache: Path get() =
        DaemonPaths.cacheDirectory.resolve("ext").resolve(extensionId)

    val log: Path get() =
        DaemonPaths.logDirectory.resolve("ext").resolve(extensionId)

    /**
     * Process output goes to stdout.log and stderr.log, which sit next to each other in the
     * per-extension log folder.
     */
    val processStdout: Path get() =
        log.resolve("stdout.log")

    val processStderr: Path get() =
        log.resolve("stderr.log")
}
