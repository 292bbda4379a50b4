/*
 * Unchecked exception that carries only a message string.
 */
package com.jetbrains.daemon.extensions.install

class ExtensionNotInstalledException(message: String) : RuntimeException(message)
