/*
 * Helpers shared by the daemon tests. daemonTest starts the extensions on their own coroutine
 * scope, serves their routes through daemonModule in a Ktor test application, and gives the block
 * a client with WebSockets installed. testBundle writes a tar with a manifest and the test script.
 * requireExtension and installed post to /extensions/require, with or without a bundle path.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.daemonModule
import com.jetbrains.daemon.extensions.init.initExtensions
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/**
 * Read once from the test resources. checkNotNull throws IllegalStateException if extension.py
 * cannot be found.
 */
private val extensionScript = checkNotNull(TestDaemon::class.java.getResource("/extension/extension.py")).readBytes()

/**
 * Gives getResource a class to resolve the resource path from.
 */
object TestDaemon

/**
 * Eight hex characters of a random UUID keep the ids of different tests apart, as in "echo-"
 * followed by eight lowercase hex digits.
 */
fun uniqueId(name: String): String = "$name-${Uuid.random().toHexString().take(8)}"

/**
 * A bundle of the test extension (extension.py) as run.py; [reportedVersion] is what it prints
 * for --version instead of its manifest's version.
 */
fun testBundle(
  id: String,
  version: String,
  minDaemonVersion: String = "1.0.0",
  executable: String = "run.py",
  reportedVersion: String? = null,
  scriptMode: Int = "755".toInt(8),
  script: ByteArray = extensionScript,
): Path {
  // Each bundle goes into a fresh temporary directory, with a file name built from the id and
  // version.
  val tar = Files.createTempDirectory("bundle").resolve("$id-$version.tar")
  TarArchiveOutputStream(Files.newOutputStream(tar)).use { out ->
    fun add(name: String, bytes: ByteArray, mode: Int) {
      // The entry size has to be set before the bytes are written, because the tar header holds
      // it.
      out.putArchiveEntry(TarArchiveEntry(name).also { it.size = bytes.size.toLong(); it.mode = mode })
      out.write(bytes)
      out.closeArchiveEntry()
    }
    val manifest = """{"id":"$id","version":"$version","minDaemonVersion":"$minDaemonVersion",""" +
      """"entrypoint":{"type":"standalone","executable":"$executable"}}"""
    add("manifest.json", manifest.toByteArray(), "644".toInt(8))
    // The script is always stored as run.py. The executable argument only changes the name the
    // manifest's entrypoint points to.
    add("run.py", script, scriptMode)
    // The version file is added only when reportedVersion is given. Without it, the script reports
    // its manifest's version.
    reportedVersion?.let { add("version", it.toByteArray(), "644".toInt(8)) }
  }
  return tar
}

/** Runs [block] against initExtensions' routes as the daemon joins them, in a Ktor test application. */
fun daemonTest(block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
  // A scope apart from the test application. SupervisorJob keeps one failing child from cancelling
  // the others.
  val cs = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val routes = initExtensions(cs, Dispatchers.Default)
  application { daemonModule(routes) }
  try {
    block(createClient { install(WebSockets) })
  } finally {
    // Cancels and then joins every coroutine the extensions started, so none of them runs on into
    // the next test.
    cs.cancel()
    cs.coroutineContext.job.join()
  }
}

/** Requires the test extension [id] 1.0.0 from a bundle. */
suspend fun HttpClient.installed(id: String): String = id.also { check(requireExtension(it, "1.0.0", testBundle(it, "1.0.0")).status.value == 200) }

/**
 * Builds the body by hand and adds the bundle path only when one is given, as in
 * {"extensionId":"a","version":"1.0.0","bundlePath":"/tmp/a.tar"}.
 */
suspend fun HttpClient.requireExtension(id: String, version: String, bundle: Path? = null): HttpResponse =
  post("/extensions/require") {
    setBody("""{"extensionId":"$id","version":"$version"${bundle?.let { ",\"bundlePath\":\"$it\"" } ?: ""}}""")
  }
