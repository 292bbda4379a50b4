/*
 * Abstracts starting an extension process, identified by a string key.
 */
package com.jetbrains.daemon.extensions.process

interface ExtensionProcessLauncher {
  fun spawn(): Process

  val key: String
}
