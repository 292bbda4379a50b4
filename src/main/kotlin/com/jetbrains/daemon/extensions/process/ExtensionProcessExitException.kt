/*
 * Marks an extension process exit as an extension-unavailable failure.
 */
package com.jetbrains.daemon.extensions.process

import com.jetbrains.daemon.extensions.ExtensionUnavailableException

internal class ExtensionProcessExitException(message: String) : ExtensionUnavailableException(message)
