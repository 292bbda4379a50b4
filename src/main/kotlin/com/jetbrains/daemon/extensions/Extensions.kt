/*
 * Entry points for reaching an extension by ID: stop it without a restart, or connect to it.
 */
package com.jetbrains.daemon.extensions

interface Extensions {

    suspend fun shutdownPreventingRestart(extensionId: String, block: suspend () -> Unit)

    suspend fun connect(extensionId: String, block: suspend (ExtensionConnection) -> Unit)
}
