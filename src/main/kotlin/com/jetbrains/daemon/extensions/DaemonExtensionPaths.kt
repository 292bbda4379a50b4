/*
 * Builds the fixed locations under the daemon's data and bundles directories where extension data
 * and bundles live.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Path
import kotlin.uuid.Uuid

object DaemonExtensionPaths {

    fun getExtensionsDataDirectory(): Path =
        DaemonPaths.dataDirectory.resolve("ext")

    fun getExtensionBundlesDirectory(): Path =
        DaemonPaths.bundlesDirectory.resolve("ext")

    /**
     * Each bundle gets its own folder, named by its UUID in hex-dash form.
     */
    fun bundleDirectory(bundleId: Uuid): Path =
        getExtensionBundlesDirectory().resolve(bundleId.toHexDashString())
}
