package com.jetbrains.daemon.extensions.client.shared

/**
 * Declared const, so it is inlined at compile time and usable in annotations.
 */
const val EXTENSION_ROUTE_PREFIX = "ext"
