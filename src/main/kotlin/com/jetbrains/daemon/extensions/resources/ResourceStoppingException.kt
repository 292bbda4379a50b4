package com.jetbrains.daemon.extensions.resources

import java.util.concurrent.CancellationException

/**
 * Signals that a resource run has stopped; the message of [cause] is used unless it has none or is a cancellation.
 */
internal class ResourceStoppingException(cause: Throwable?) : SharedResourceException(message = cause.message() ?: "the run has stopped", cause = cause)

/**
 * Gives a throwable's message, or null when the receiver is null or a cancellation.
 */
internal fun Throwable?.message(): String? = when (this) {
    is CancellationException -> null
    else -> this?.message
}
