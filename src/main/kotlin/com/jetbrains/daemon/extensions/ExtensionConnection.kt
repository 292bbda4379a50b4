/*
 * Defines the two ways to call a running extension: one request with a string reply, or a byte
 * duplex stream.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.endpoints.runtime.shared.Duplex

/**
 * A connection to a running extension.
 */
interface ExtensionConnection {

    suspend fun callUnary(path: String, body: String?): String?

    suspend fun callStream(path: String, block: suspend (Duplex<ByteArray, ByteArray>) -> Unit)
}
