/*
 * Holds two shared string constants, "run" and "--version".
 */
package com.jetbrains.daemon.extensions.startup

const val EXTENSION_ENTRYPOINT_COMMAND: String = "run"
const val EXTENSION_VERSION_ARG: String = "--version"
