/*
 * Declares the server-side contract for requiring an extension; the HTTP route calls it once per
 * decoded request and sends back its result.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionRequest
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionResponse

public interface DaemonExtensionsApiServer {
  public suspend fun requireExtension(request: RequireExtensionRequest): RequireExtensionResponse
}
