/*
 * Binds a POST route that decodes a require-extension request with the shared server Json, passes
 * it to the supplied API implementation, and writes that implementation's response back with the
 * same Json.
 */
@file:JvmName("DaemonExtensionsApiServerKt")

package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionRequest
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionResponse

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Ktor routes are relative to this Route, so the full path is whatever prefix the receiver already
 * has plus /extensions/require.
 */
public fun Route.installDaemonExtensionsApi(api: DaemonExtensionsApiServer) {
  post("/extensions/require") {
    val request = call.receiveJson(RequireExtensionRequest.serializer(), serverJson)
    val ret = api.requireExtension(request)
    // The leading parameter of respondJson keeps its default value.
    call.respondJson(value = ret, serializer = RequireExtensionResponse.serializer(), json = serverJson)
  }
}
