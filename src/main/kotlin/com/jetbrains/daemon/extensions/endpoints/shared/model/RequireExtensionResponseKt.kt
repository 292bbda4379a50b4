/*
 * Builds a RequireExtensionResponse from a builder block that must set activeVersion.
 */
@file:JvmName("RequireExtensionResponseKt")

package com.jetbrains.daemon.extensions.endpoints.shared.model

public fun RequireExtensionResponse(block: RequireExtensionResponse.Builder.() -> Unit): RequireExtensionResponse =
    RequireExtensionResponse.Builder().also(block).build()
