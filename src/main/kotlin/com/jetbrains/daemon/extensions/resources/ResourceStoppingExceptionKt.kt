/*
 * Gives a throwable's message, or null when the receiver is null or a cancellation.
 */
@file:JvmName("ResourceStoppingExceptionKt")

package com.jetbrains.daemon.extensions.resources

import java.util.concurrent.CancellationException

internal fun Throwable?.message(): String? = when (this) {
    is CancellationException -> null
    else -> this?.message
}
