/*
 * Defines an internal SharedResourceException subtype that carries a message and never a cause.
 */
package com.jetbrains.daemon.extensions.resources

internal class ResourceIdleException(message: String) : SharedResourceException(message, null)
