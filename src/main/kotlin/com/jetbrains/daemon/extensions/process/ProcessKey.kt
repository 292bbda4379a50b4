/*
 * Builds a standalone extension's process key; for example, id foo gives extension:foo.
 */
package com.jetbrains.daemon.extensions.process

private const val EXTENSION_KEY_PREFIX = "extension:"
fun standaloneExtensionProcessKey(extensionId: String) = "${EXTENSION_KEY_PREFIX}$extensionId"
