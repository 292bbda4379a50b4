/*
 * Serializable manifest record pairing id, version and minimum daemon version with a polymorphic
 * entrypoint.
 */
package com.jetbrains.daemon.extensions.manifest

import kotlinx.serialization.Serializable

@Serializable
data class ExtensionManifest(
    val id: String,
    val version: String,
    val minDaemonVersion: String,
    val entrypoint: Entrypoint,
)
