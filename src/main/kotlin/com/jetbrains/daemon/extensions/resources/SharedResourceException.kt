/*
 * Base type of the reasons a shared resource stopped; it is what SharedResources hands its users
 * when the resource they hold dies.
 */
package com.jetbrains.daemon.extensions.resources

abstract class SharedResourceException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
