package com.jetbrains.daemon.extensions.impl

import com.jetbrains.daemon.extensions.ExtensionUnavailableException

/**
 * Thrown when an [Extension] was disconnected.
 */
class ExtensionDisconnectedException(extensionId: ExtensionId) :
  ExtensionUnavailableException("Extension '$extensionId' disconnected")
