/*
 * Serves the require-extension request by asking the ExtensionInstaller to install the given
 * extension id, version and bundle path, then answers with the version the installer returns as
 * active.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionRequest
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionResponse
import com.jetbrains.daemon.extensions.install.ExtensionInstaller
import com.jetbrains.daemon.extensions.install.ExtensionNotInstalledException

import io.ktor.server.plugins.NotFoundException

internal class DaemonExtensionsApiServerImpl(
  private val installer: ExtensionInstaller,
) : DaemonExtensionsApiServer {
  override suspend fun requireExtension(request: RequireExtensionRequest): RequireExtensionResponse {
    val installedVersion = try {
      installer.installExtension(request.extensionId, request.version, request.bundlePath)
    } catch (error: ExtensionNotInstalledException) {
      // Rethrown as Ktor's NotFoundException, which Ktor answers with a 404 rather than a server
      // error.
      throw NotFoundException(error.message)
    }

    return RequireExtensionResponse {
      activeVersion = installedVersion
    }
  }
}
