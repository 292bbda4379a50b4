/*
 * Stand-in for the host's endpoint runtime, both sides: a pair of channels, the daemon's JSON
 * settings, the failure that asks a client to retry its session, and typed JSON messages layered
 * over a byte duplex.
 */
package com.jetbrains.app.daemon.endpoints.runtime.shared

import com.jetbrains.app.daemon.aqua.shared.AquaSerializers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class Duplex<In, Out>(val incoming: ReceiveChannel<In>, val outgoing: SendChannel<Out>)

val serverJson: Json = Json { ignoreUnknownKeys = true }

class RetriableSessionFailure(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * Runs [block] with typed channels over this byte duplex: one JSON message per frame. The typed
 * outgoing side is flushed and closed when the block ends.
 */
suspend fun <In, Out, T> Duplex<ByteArray, ByteArray>.channelInOut(
  serializers: AquaSerializers<In, Out>,
  block: suspend (Duplex<In, Out>) -> T,
): T = coroutineScope {
  val bytes = this@channelInOut
  val incoming = Channel<In>()
  val outgoing = Channel<Out>()
  val reader = launch {
    try {
      for (frame in bytes.incoming) incoming.send(serializers.json.decodeFromString(serializers.incoming, frame.decodeToString()))
      incoming.close()
    } catch (e: Throwable) {
      incoming.close(e)
    }
  }
  val writer = launch {
    for (message in outgoing) bytes.outgoing.send(serializers.json.encodeToString(serializers.outgoing, message).encodeToByteArray())
    bytes.outgoing.close()
  }
  try {
    block(Duplex(incoming, outgoing))
  } finally {
    outgoing.close()
    reader.cancel()
    incoming.cancel()
    writer.join()
  }
}
