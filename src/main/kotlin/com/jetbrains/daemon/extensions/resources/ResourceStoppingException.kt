package com.jetbrains.daemon.extensions.resources

/**
 * Signals that a resource run has stopped; the message of [cause] is used unless it has none or is a cancellation.
 */
internal class ResourceStoppingException(cause: Throwable?) : SharedResourceException(message = cause.message() ?: "the run has stopped", cause = cause)
