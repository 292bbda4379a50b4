/*
 * Builds the Unix domain socket path for the extension protocol. newExtensionSocketPath makes a
 * short random name, and socketPathNamed tries candidate directories in order. It returns the
 * first resolved path that the socket utility accepts as valid, or throws when none fits.
 */
package com.jetbrains.daemon.extensions.init

import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.network.UnixDomainSocketsUtil
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.uuid.Uuid

/**
 * Allocates a fresh Unix domain socket path for the extension protocol, with a random name
 * on every call.
 */
internal fun newExtensionSocketPath(): Path {
    // Keeps only 8 hex characters of the UUID, so the name is "jbdes-" plus eight characters and
    // stays short against the path byte limit.
    val random = Uuid.random().toHexString().take(SOCKET_NAME_RANDOM_LENGTH)
    return socketPathNamed("jbdes-$random")
}

/**
 * Picks the first socket directory in which [socketName] forms a valid Unix domain socket path,
 * in this order:
 *  1. `JETBRAINS_DAEMON_SOCKET_DIRECTORY` when set;
 *  2. otherwise the standard socket base directory, then [DaemonSocket.socketFallbackDirectory].
 */
private fun socketPathNamed(socketName: String): Path {
    val baseDirectoryOverride = System.getenv("JETBRAINS_DAEMON_SOCKET_DIRECTORY")
    // When the variable is set, its directory is the only candidate, and the default directories
    // are not tried as a fallback.
    val directories = if (baseDirectoryOverride != null) {
        listOf(Paths.get(baseDirectoryOverride))
    } else {
        // listOfNotNull drops either default directory that is null, so this list may hold one
        // entry or none.
        listOfNotNull(DaemonSocket.socketBaseDirectory, DaemonSocket.socketFallbackDirectory)
    }

    // If no directory yields a valid path, or the list is empty, error throws
    // IllegalStateException naming the limit and the directories tried.
    return directories
        .firstNotNullOfOrNull { directory ->
            directory.resolve(socketName).takeIf { UnixDomainSocketsUtil.isValidUdsPath(it) }
        }
        ?: error(
            "No socket named '$socketName' fits the ${UnixDomainSocketsUtil.maxUdsPathLength} byte limit " +
                    "in $directories"
        )
}

/**
 * Number of hex characters of a random UUID used as the socket name suffix.
 */
private const val SOCKET_NAME_RANDOM_LENGTH = 8
