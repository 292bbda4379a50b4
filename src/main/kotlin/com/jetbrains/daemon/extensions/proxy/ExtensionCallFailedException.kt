/*
 * An extension call failure that carries a protocol failure code along with its message.
 */
package com.jetbrains.daemon.extensions.proxy

import com.jetbrains.daemon.extensions.protocol.shared.CallFailureCode

class ExtensionCallFailedException(val failureCode: CallFailureCode, message: String) : RuntimeException(message)
