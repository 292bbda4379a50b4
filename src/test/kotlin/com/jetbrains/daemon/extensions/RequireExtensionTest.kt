/*
 * Tests the /extensions/require route. Each request names an extension id and a version and may
 * give a tar bundle path, and the answer is the active version as JSON or an error status. The
 * tests follow installs, answers from the installed version, upgrades and snapshot reinstalls
 * through ExtensionEntity's bundle directory. They also check that refused input leaves neither a
 * bundle folder nor an entity.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.daemon.extensions.entities.ExtensionEntity
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RequireExtensionTest {
  /**
   * Lists the entries of the bundles directory, or an empty set while the directory does not
   * exist, so the lists from before and after can be compared.
   */
  private fun bundleDirectories() =
    DaemonExtensionPaths.getExtensionBundlesDirectory().takeIf { it.exists() }?.listDirectoryEntries()?.toSet().orEmpty()

  @Test
  fun `an extension that is not installed, without a bundle, is 404`() = daemonTest { client ->
    assertEquals(HttpStatusCode.NotFound, client.requireExtension(uniqueId("nope"), "1.0.0").status)
  }

  @Test
  fun `a bundle is installed, then answered without it, and upgraded`() = daemonTest { client ->
    val id = uniqueId("echo")
    val installed = client.requireExtension(id, "1.0.0", testBundle(id, "1.0.0"))
    assertEquals(HttpStatusCode.OK, installed.status)
    assertEquals("""{"activeVersion":"1.0.0"}""", installed.bodyAsText())
    // The entity's bundle directory is the unpacked tar, with run.py next to manifest.json.
    val firstBundle = ExtensionEntity.find(id)!!.bundleDirectory
    assertTrue(firstBundle.resolve("run.py").exists())

    // Without a bundle, the already installed version answers.
    assertEquals("""{"activeVersion":"1.0.0"}""", client.requireExtension(id, "1.0.0").bodyAsText())

    // This entrypoint ends its version with a line break.
    val upgrade = testBundle(id, "1.1.0", reportedVersion = "1.1.0\n")
    // The upgrade makes 1.1.0 active and deletes the 1.0.0 bundle directory.
    assertEquals("""{"activeVersion":"1.1.0"}""", client.requireExtension(id, "1.1.0", upgrade).bodyAsText())
    assertFalse(firstBundle.exists())
    assertTrue(ExtensionEntity.find(id)!!.bundleDirectory.resolve("manifest.json").exists())
  }

  @Test
  fun `the active version is kept or replaced as the request and its version say`() = daemonTest { client ->
    val id = uniqueId("keep")
    client.requireExtension(id, "1.1.0", testBundle(id, "1.1.0"))
    // A lower version is answered by the active 1.1.0. A higher version with no bundle is 404.
    assertEquals("""{"activeVersion":"1.1.0"}""", client.requireExtension(id, "1.0.0").bodyAsText())
    assertEquals(HttpStatusCode.NotFound, client.requireExtension(id, "1.2.0").status)

    // A snapshot is answered by the same active snapshot, but its bundle is installed again.
    client.requireExtension(id, "2.0.0-SNAPSHOT", testBundle(id, "2.0.0-SNAPSHOT"))
    val snapshotBundle = ExtensionEntity.find(id)!!.bundleDirectory
    assertEquals("""{"activeVersion":"2.0.0-SNAPSHOT"}""", client.requireExtension(id, "2.0.0-SNAPSHOT").bodyAsText())
    // This reinstall unpacks into a new directory and removes the one from the first snapshot
    // install.
    client.requireExtension(id, "2.0.0-SNAPSHOT", testBundle(id, "2.0.0-SNAPSHOT"))
    assertFalse(snapshotBundle.exists())
    // The release sorts after its snapshot.
    assertEquals(HttpStatusCode.NotFound, client.requireExtension(id, "2.0.0").status)
  }

  @Test
  fun `invalid ids and versions are refused`() = daemonTest { client ->
    assertEquals(HttpStatusCode.NotFound, client.requireExtension("my-ext.v2", "1.0.0").status)
    // A double dot, a leading hyphen, upper case and a space each fail the id check.
    for (id in listOf("a..b", "-a", "Upper", "a b")) {
      assertContains(client.requireExtension(id, "1.0.0").bodyAsText(), "Invalid extension ID")
    }
    // "1.x" does not parse as a version.
    assertContains(client.requireExtension("fine", "1.x").bodyAsText(), "Cannot parse extension version")
  }

  @Test
  fun `a rejected bundle leaves no folder behind`() = daemonTest { client ->
    val id = uniqueId("rejected")
    val before = bundleDirectories()
    // run.py prints 9.9.9 for --version while its manifest says 1.0.0, so the install fails with a
    // 500.
    val wrongVersion = client.requireExtension(id, "1.0.0", testBundle(id, "1.0.0", reportedVersion = "9.9.9"))
    assertEquals(HttpStatusCode.InternalServerError, wrongVersion.status)
    assertContains(wrongVersion.bodyAsText(), "reports a version different")
    // A manifest that names another id is refused, and the message names the id that was expected.
    assertContains(client.requireExtension(id, "1.0.0", testBundle("other", "1.0.0")).bodyAsText(), "expected '$id'")
    // Neither failed install leaves a directory in the bundles folder.
    assertEquals(before, bundleDirectories())
    assertEquals(null, ExtensionEntity.find(id))
  }
}
