/*
 * Base type for errors raised when an extension cannot be used; subclasses supply the message and
 * cause.
 */
package com.jetbrains.daemon.extensions

abstract class ExtensionUnavailableException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
