package com.jetbrains.daemon.extensions

import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class RequireExtensionTest {
  @Test
  fun `an extension that is not installed, without a bundle, is 404`() = daemonTest { client ->
    assertEquals(HttpStatusCode.NotFound, client.requireExtension(uniqueId("nope"), "1.0.0").status)
  }
}
