/*
 * Public SharedResourceException subtype built from a reason string, always without a cause.
 */
package com.jetbrains.daemon.extensions.resources

class ResourceStopException(reason: String) : SharedResourceException(reason, null)
