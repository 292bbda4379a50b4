package com.jetbrains.daemon.extensions.protocol.shared

/** Header carrying the extension's session token. */
const val HEADER_EXTENSION_SESSION_TOKEN = "x-jetbrainsd-extension-session-token"

/** Header carrying the extension call token. */
const val HEADER_EXTENSION_CALL_TOKEN = "x-jetbrainsd-extension-call-token"
