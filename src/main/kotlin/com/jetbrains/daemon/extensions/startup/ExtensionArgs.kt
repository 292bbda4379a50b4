/*
 * Bundles a session token, an extension id, four directory paths and two socket paths into one
 * serializable value.
 */
package com.jetbrains.daemon.extensions.startup

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all eight.
 */
@Serializable
data class ExtensionArgs(
    val sessionToken: String,
    val extensionId: String,
    val bundleDirectory: String,
    val dataDirectory: String,
    val cacheDirectory: String,
    val logDirectory: String,
    val daemonSocketPath: String,
    val extensionSocketPath: String,
)
