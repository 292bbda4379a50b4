/*
 * Every extension has an id and runs a caller's block for a session token.
 */
package com.jetbrains.daemon.extensions.ext

internal interface Extension {
  val extensionId: String

  suspend fun runExtension(sessionToken: String, block: suspend () -> Nothing)
}
