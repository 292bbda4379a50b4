/*
 * Thrown when the extension that served, or was to serve, a call is no longer running.
 */
package com.jetbrains.daemon.extensions.impl

import com.jetbrains.daemon.extensions.ExtensionUnavailableException

class ExtensionGoneException(message: String, cause: Throwable?) : ExtensionUnavailableException(message, cause)
