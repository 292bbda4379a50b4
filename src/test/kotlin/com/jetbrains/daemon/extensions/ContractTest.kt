/*
 * Pins the JSON wire format of the daemon–extension protocol and of the require-extension request
 * and response models. roundTrip checks encoding against an exact string and decoding back to an
 * equal value. Messages are checked with the default Json, and with serverJson where unknown
 * message types are concerned. The same goes for the upper-case failure-code names, how
 * ExtensionExitCode prints, and which require fields must be set.
 */
package com.jetbrains.daemon.extensions

import com.jetbrains.app.daemon.endpoints.runtime.shared.serverJson
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionRequest
import com.jetbrains.daemon.extensions.endpoints.shared.model.RequireExtensionResponse
import com.jetbrains.daemon.extensions.protocol.shared.CallFailureCode
import com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension
import com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon
import com.jetbrains.daemon.extensions.startup.ExtensionExitCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ContractTest {
  /**
   * The default Json configuration does not ignore unknown keys; serverJson is the lenient
   * counterpart used in the unknown-type test.
   */
  private val strict = Json

  /**
   * Encoding must equal the given string exactly, so field order, names and omitted fields are all
   * part of the check.
   */
  private fun <T> roundTrip(serializer: KSerializer<T>, value: T, json: String) {
    assertEquals(json, strict.encodeToString(serializer, value))
    assertEquals(value, strict.decodeFromString(serializer, json))
  }

  @Test
  fun `known variants are flat objects tagged by type`() {
    // The type tag sits beside the message's own fields in one object rather than wrapping them.
    roundTrip(DaemonToExtension.serializer(), DaemonToExtension.CallRequest("t1", "/a", "{}", false),
      """{"type":"call_request","callToken":"t1","path":"/a","jsonBody":"{}","streaming":false}""")
    roundTrip(DaemonToExtension.serializer(), DaemonToExtension.CallCanceled("t1"), """{"type":"call_canceled","callToken":"t1"}""")
    roundTrip(ExtensionToDaemon.serializer(), ExtensionToDaemon.UnaryCallResponse("t1", "[1]"),
      """{"type":"unary_call_response","callToken":"t1","jsonBody":"[1]"}""")
    roundTrip(ExtensionToDaemon.serializer(), ExtensionToDaemon.CallFailureResponse("t1", CallFailureCode.Conflict, "busy"),
      """{"type":"call_failure_response","callToken":"t1","failureCode":"CONFLICT","failure":"busy"}""")
    // Optional fields may be left out.
    assertEquals(ExtensionToDaemon.UnaryCallResponse("t1"), strict.decodeFromString(ExtensionToDaemon.serializer(), """{"type":"unary_call_response","callToken":"t1"}"""))
  }

  @Test
  fun `an unknown type is kept only where unknown keys are ignored, and a type must be a string`() {
    // ping is not a known type, and at is an extra field that the kept object must still hold.
    val ping = """{"type":"ping","at":1}"""
    val kept = JsonObject(mapOf("type" to JsonPrimitive("ping"), "at" to JsonPrimitive(1)))
    // Under serverJson the whole object, type included, is kept inside Unknown, for both message
    // directions.
    assertEquals(ExtensionToDaemon.Unknown(kept), serverJson.decodeFromString(ExtensionToDaemon.serializer(), ping))
    assertEquals(DaemonToExtension.Unknown(kept), serverJson.decodeFromString(DaemonToExtension.serializer(), ping))
    for (serializer in listOf(ExtensionToDaemon.serializer(), DaemonToExtension.serializer())) {
      // With the default Json the same unknown type is an error.
      assertFailsWith<SerializationException> { strict.decodeFromString(serializer, ping) }
      // A missing type, a number, null and a non-object all fail even under serverJson.
      for (frame in listOf("""{"callToken":"t1"}""", """{"type":5}""", """{"type":null}""", "[]")) {
        assertFailsWith<SerializationException>(frame) { serverJson.decodeFromString(serializer, frame) }
      }
    }
    // Unknown can only be decoded; encoding it fails, so an unrecognized message cannot be sent
    // out again.
    assertFailsWith<SerializationException> { serverJson.encodeToString(ExtensionToDaemon.serializer(), ExtensionToDaemon.Unknown(kept)) }
    assertFailsWith<SerializationException> { serverJson.encodeToString(DaemonToExtension.serializer(), DaemonToExtension.Unknown(kept)) }
  }

  @Test
  fun `failure codes have their wire strings both ways`() {
    val codes = mapOf(
      CallFailureCode.BadRequest to "BAD_REQUEST", CallFailureCode.NotFound to "NOT_FOUND",
      CallFailureCode.Conflict to "CONFLICT", CallFailureCode.InternalError to "INTERNAL_ERROR",
    )
    // For example NotFound encodes as the JSON string "NOT_FOUND" and decodes back from it.
    for ((code, wire) in codes) roundTrip(CallFailureCode.serializer(), code, "\"$wire\"")
    // Neither the Kotlin constant name nor the lower-case form is accepted.
    for (wire in listOf("\"NotFound\"", "\"not_found\"")) {
      assertFailsWith<SerializationException> { strict.decodeFromString(CallFailureCode.serializer(), wire) }
    }
  }

  @Test
  fun `exit codes print with their names`() {
    // Each code prints as the number and a name in parentheses; 7 has no name here and prints
    // UNKNOWN_EXIT_CODE.
    assertEquals(listOf("0 (SUCCESS)", "1 (FAILURE)", "2 (INVALID_USAGE)", "7 (UNKNOWN_EXIT_CODE)"), listOf(0, 1, 2, 7).map { ExtensionExitCode(it).toString() })
    // Equality goes by the numeric code, so a value built from 1 equals the FAILURE constant.
    assertEquals(ExtensionExitCode.FAILURE, ExtensionExitCode(1))
  }

  @Test
  fun `require requests and responses are built and read as a client does`() {
    // bundlePath is left unset here and does not appear in the JSON.
    val request = RequireExtensionRequest { extensionId = "ext"; version = "1.0.0" }
    roundTrip(RequireExtensionRequest.serializer(), request, """{"extensionId":"ext","version":"1.0.0"}""")
    roundTrip(RequireExtensionRequest.serializer(), RequireExtensionRequest { extensionId = "ext"; version = "1.0.0"; bundlePath = "/b.tar" },
      """{"extensionId":"ext","version":"1.0.0","bundlePath":"/b.tar"}""")
    roundTrip(RequireExtensionResponse.serializer(), RequireExtensionResponse { activeVersion = "1.0.0" }, """{"activeVersion":"1.0.0"}""")
    // Leaving version unset fails while the request is built, so both extensionId and version are
    // required.
    assertFailsWith<UninitializedPropertyAccessException> { RequireExtensionRequest { extensionId = "ext" } }
  }
}
