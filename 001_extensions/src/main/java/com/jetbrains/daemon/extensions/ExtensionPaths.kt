/*
 * Derives one extension's data, cache and log folders from its ID, each inside an "ext" folder of
 * the matching daemon directory.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Path

@JvmInline
value class ExtensionPaths(private val extensionId: String) {

    fun getData(): Path =
        DaemonExtensionPaths.getExtensionsDataDirectory().resolve(extensionId)

    fun getCache(): Path =
        DaemonPaths.cacheDirectory.resolve("ext").resolve(extensionId)

    fun getLog(): Path =
        DaemonPaths.logDirectory.resolve("ext").resolve(extensionId)

    /**
     * Process output goes to stdout.log and stderr.log, which sit next to each other in the
     * per-extension log folder.
     */
    fun getProcessStdout(): Path =
        getLog().resolve("stdout.log")

    fun getProcessStderr(): Path =
        getLog().resolve("stderr.log")
}
