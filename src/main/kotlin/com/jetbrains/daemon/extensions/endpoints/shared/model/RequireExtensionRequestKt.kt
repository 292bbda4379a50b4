/*
 * Builds a RequireExtensionRequest from a builder block that must set extensionId and version.
 */
@file:JvmName("RequireExtensionRequestKt")

package com.jetbrains.daemon.extensions.endpoints.shared.model

public fun RequireExtensionRequest(block: RequireExtensionRequest.Builder.() -> Unit): RequireExtensionRequest =
    RequireExtensionRequest.Builder().also(block).build()
