/*
 * Stand-in for the host's stream protocol, shared part: the serializers of a typed stream and the
 * failure of a stream that its peer broke off.
 */
package com.jetbrains.app.daemon.aqua.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class AquaSerializers<In, Out>(val json: Json, val incoming: KSerializer<In>, val outgoing: KSerializer<Out>)

class AquaStreamAborted(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
