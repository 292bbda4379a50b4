/*
 * Tests validateExtensionManifest against bundle directories built in a temp folder. bundle()
 * writes a manifest.json from its arguments and a bin folder holding an executable bin/run and a
 * plain bin/plain. rejected() expects an IllegalArgumentException whose message contains a given
 * fragment. One test accepts a valid bundle and checks its resolved entrypoint. The other breaks
 * one manifest rule per call.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.tool.version.Version
import com.jetbrains.daemon.extensions.bundle.validateExtensionManifest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BundleTest {
  /**
   * The defaults form a bundle that passes, with id ext, version 1.0.0 and entrypoint bin/run, so
   * each case overrides only the field it breaks.
   */
  private fun bundle(id: String = "ext", version: String = "1.0.0", minDaemonVersion: String = "1.0.0", executable: String = "bin/run"): Path {
    val directory = Files.createTempDirectory("bundle")
    directory.resolve("manifest.json").writeText(
      """{"id":"$id","version":"$version","minDaemonVersion":"$minDaemonVersion","entrypoint":{"type":"standalone","executable":"$executable"}}"""
    )
    directory.resolve("bin").createDirectories()
    // bin/run gets the executable bit but bin/plain stays empty and non-executable, so pointing at
    // bin/plain fails only the executable check.
    directory.resolve("bin/run").also { it.writeText("#!/bin/sh\n"); it.toFile().setExecutable(true) }
    directory.resolve("bin/plain").writeText("")
    return directory
  }

  /**
   * The expected id and version match the bundle defaults, so a mismatch comes from the manifest
   * side unless a case passes its own id.
   */
  private fun rejected(directory: Path, expected: String, id: String = "ext", version: String = "1.0.0") {
    val e = assertFailsWith<IllegalArgumentException> { validateExtensionManifest(id, Version.parseOrNull(version)!!, directory) }
    assertContains(e.message!!, expected)
  }

  @Test
  fun `a valid bundle resolves its entrypoint`() {
    // A minimum daemon version of 0.9 is accepted, while 1.0.1 is rejected further down.
    val directory = bundle(minDaemonVersion = "0.9")
    // The bundle directory is passed as directory/. and the entrypoint still equals
    // directory/bin/run.
    val validated = validateExtensionManifest("ext", Version.parseOrNull("1.0.0")!!, directory.resolve("."))
    assertEquals(directory.resolve("bin/run"), validated.entrypointPath)
  }

  @Test
  fun `each manifest rule rejects the bundle that breaks it`() {
    // The expected id is blank as well, so the blank check is what fires and not the id-mismatch
    // check.
    rejected(bundle(id = " "), "Extension ID is blank", id = " ")
    rejected(bundle(id = "other"), "declares ID 'other'")
    rejected(bundle(version = "1.0.1"), "declares version '1.0.1'")
    rejected(bundle(version = "one"), "Cannot parse extension version")
    rejected(bundle(minDaemonVersion = "1.0.1"), "requires daemon 1.0.1 or newer")
    rejected(bundle(minDaemonVersion = "latest"), "Cannot parse minimum compatible daemon version")
    rejected(bundle(executable = ""), "executable is blank")
    rejected(bundle(executable = "/bin/sh"), "must be relative")
    // This path would land inside the bundle, yet it is rejected because it contains a .. segment.
    rejected(bundle(executable = "bin/../bin/run"), "must be normalized")
    rejected(bundle(executable = "../run"), "outside of the extension directory")
    rejected(bundle(executable = "bin/missing"), "does not exist")
    // bin exists but is a directory, and it is reported as not existing, so the entrypoint must be
    // a file.
    rejected(bundle(executable = "bin"), "does not exist")
    rejected(bundle(executable = "bin/plain"), "is not executable")
  }
}
