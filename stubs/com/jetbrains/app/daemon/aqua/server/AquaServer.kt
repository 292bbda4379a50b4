/*
 * Stand-in for the host's stream protocol server. It serves the extension socket as described in
 * extension-socket.md: one stream a connection, opened by a line of JSON naming its path and
 * headers, then frames of a 4-byte big-endian length and that many bytes, both ways. A side with
 * nothing more to send writes the end mark, a length of -1; a connection that ends without it
 * aborts the stream.
 */
package com.jetbrains.app.daemon.aqua.server

import com.jetbrains.app.daemon.aqua.shared.AquaStreamAborted
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val LOG = Logger.tag("aqua")

private const val END_MARK = -1

interface AquaStreamHandler {
  suspend fun handle(path: String, headers: Map<String, String>, incoming: ReceiveChannel<ByteArray>, outgoing: SendChannel<ByteArray>)
}

class NoSuchStreamRouteException(path: String) : RuntimeException("No stream route '$path'")

fun Map<String, String>.required(name: String): String =
  this[name] ?: throw IllegalArgumentException("Missing stream header '$name'")

/**
 * Serves [handler] on a Unix domain socket at [socketPath] while [block] runs; then closes the
 * socket and every open stream.
 */
suspend fun <T> withAquaServer(socketPath: Path, handler: AquaStreamHandler, block: suspend () -> T): T = coroutineScope {
  Files.deleteIfExists(socketPath)
  val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socketPath))
  val open = ConcurrentHashMap.newKeySet<SocketChannel>()
  val acceptor = launch(Dispatchers.IO) {
    while (true) {
      val socket = try { server.accept() } catch (e: ClosedChannelException) { break }
      open.add(socket)
      launch {
        try {
          serveStream(socket, handler)
        } catch (e: Exception) {
          if (e is CancellationException) throw e
          warn(LOG, "A stream failed to open", e)
        } finally {
          socket.close()
          open.remove(socket)
        }
      }
    }
  }
  try {
    block()
  } finally {
    server.close()
    open.forEach { it.close() }
    acceptor.cancel()
    Files.deleteIfExists(socketPath)
  }
}

private suspend fun serveStream(socket: SocketChannel, handler: AquaStreamHandler) = coroutineScope {
  val opening = withContext(Dispatchers.IO) { readLine(socket) } ?: return@coroutineScope
  val header = Json.parseToJsonElement(opening).jsonObject
  val path = header.getValue("path").jsonPrimitive.content
  val headers = header["headers"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
  val incoming = Channel<ByteArray>(Channel.BUFFERED)
  val outgoing = Channel<ByteArray>()
  val reader = launch(Dispatchers.IO) {
    try {
      while (true) incoming.send(readFrame(socket) ?: break)
      incoming.close()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      incoming.close(AquaStreamAborted("Stream '$path' aborted: $e", e))
    }
  }
  val writer = launch(Dispatchers.IO) {
    try {
      for (frame in outgoing) writeFrame(socket, frame)
      writeFrame(socket, null)
      socket.shutdownOutput()
    } catch (e: Exception) {
      outgoing.close(AquaStreamAborted("Stream '$path' aborted: $e", e))
    }
  }
  try {
    handler.handle(path, headers, incoming, outgoing)
    outgoing.close()
    writer.join()
    debug(LOG, "Stream '$path' ended")
  } catch (e: Exception) {
    if (e is CancellationException) throw e
    warn(LOG, "Stream '$path' failed", e)
  } finally {
    socket.close()
    reader.cancel()
    writer.cancel()
  }
}

private fun readLine(socket: SocketChannel): String? {
  val line = ByteArrayOutputStream()
  val byte = ByteBuffer.allocate(1)
  while (true) {
    byte.clear()
    if (socket.read(byte) < 0) return null
    if (byte.get(0) == '\n'.code.toByte()) return line.toString(Charsets.UTF_8)
    line.write(byte.get(0).toInt())
  }
}

/** Null at the end mark; EOFException at the end of input without it, or inside a frame. */
private fun readFrame(socket: SocketChannel): ByteArray? {
  val length = ByteBuffer.allocate(4)
  readFully(socket, length, betweenFrames = true)
  if (length.getInt(0) == END_MARK) return null
  val frame = ByteBuffer.allocate(length.getInt(0))
  readFully(socket, frame, betweenFrames = false)
  return frame.array()
}

private fun readFully(socket: SocketChannel, buffer: ByteBuffer, betweenFrames: Boolean) {
  while (buffer.hasRemaining()) {
    if (socket.read(buffer) < 0) {
      if (betweenFrames && buffer.position() == 0) throw EOFException("The connection ended without the end mark")
      throw EOFException("End of input inside a frame")
    }
  }
}

/** Writes [frame], or the end mark for null. */
private fun writeFrame(socket: SocketChannel, frame: ByteArray?) {
  val bytes = frame ?: ByteArray(0)
  val buffer = ByteBuffer.allocate(4 + bytes.size).putInt(frame?.size ?: END_MARK).put(bytes).flip()
  while (buffer.hasRemaining()) socket.write(buffer)
}
