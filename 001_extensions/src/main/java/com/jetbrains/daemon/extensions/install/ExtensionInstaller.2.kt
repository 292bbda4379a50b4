/*
 * Shared logger tag and extension-id pattern for the install package.
 */
package com.jetbrains.daemon.extensions.install

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG: Logger = Logger.tag("extension-install")

/**
 * Runs of lowercase letters or digits joined by single '.', '_' or '-': "my-ext.v2" fits, "a..b"
 * and "-a" do not.
 */
private val EXTENSION_ID_REGEX = Regex("[a-z0-9]+([._-][a-z0-9]+)*")
