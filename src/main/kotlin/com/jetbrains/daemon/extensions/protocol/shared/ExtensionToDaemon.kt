/*
 * Converts messages sent from an extension to the daemon between JSON objects and a sealed set of
 * Kotlin types, using a string "type" field to pick the variant. Decoding reads the whole object,
 * checks the discriminator, strips it and passes the rest to the generated serializer of the
 * matching data class. Encoding does the reverse and puts "type" back at the front. Both
 * directions work only with kotlinx JSON encoders and decoders, and unrecognised variants can be
 * decoded but never encoded.
 */
package com.jetbrains.daemon.extensions.protocol.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable(with = ExtensionToDaemon.Serializer::class)
sealed interface ExtensionToDaemon{
    @Serializable
    @SerialName("unary_call_response")
    data class UnaryCallResponse(
        val callToken: String,
        val jsonBody: String? = null,
    ): ExtensionToDaemon

    @Serializable
    @SerialName("call_failure_response")
    data class CallFailureResponse(
        val callToken: String,
        val failureCode: CallFailureCode,
        val failure: String? = null,
    ): ExtensionToDaemon

    /**
     * Holds the received object unchanged, "type" field included; only deserialize creates it, and
     * serialize rejects it.
     */
    data class Unknown(val data: JsonObject) : ExtensionToDaemon

    object Serializer : KSerializer<ExtensionToDaemon> {
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.jetbrains.daemon.extensions.protocol.shared.ExtensionToDaemon")

        override fun deserialize(decoder: Decoder): ExtensionToDaemon {
            // Casting to JsonDecoder gives access to the raw element tree and the Json
            // configuration, which the variant dispatch below needs.
            val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("Expected a JSON decoder")
            val obj = jsonDecoder.decodeJsonElement() as? JsonObject
                ?: throw SerializationException("Expected a JSON object")
            val typePrimitive = obj["type"] as? JsonPrimitive
            // A missing key, a JSON null, a number or a boolean all fail here, so every accepted
            // message names its variant as a string.
            if (typePrimitive == null || !typePrimitive.isString) {
                throw SerializationException("The type discriminator must be a string")
            }
            // The data class serializers declare no "type" property, so leaving it in would fail
            // as an unknown key under strict settings; for example
            // {"type":"unary_call_response","callToken":"t1"} becomes {"callToken":"t1"}, which
            // decodes to UnaryCallResponse("t1", null).
            val contentWithoutType = JsonObject(obj - "type")

            return when (typePrimitive.content) {
                "unary_call_response" -> jsonDecoder.json.decodeFromJsonElement(
                    UnaryCallResponse.serializer(), contentWithoutType
                )
                "call_failure_response" -> jsonDecoder.json.decodeFromJsonElement(
                    CallFailureResponse.serializer(), contentWithoutType
                )
                else -> {
                    // Unrecognized variants are kept whole only when the Json instance tolerates unknown keys
                    if (jsonDecoder.json.configuration.ignoreUnknownKeys) {
                        // The original obj is kept rather than contentWithoutType, so callers can
                        // still read the unrecognised type name.
                        Unknown(obj)
                    } else {
                        throw SerializationException("Unknown ExtensionToDaemon variant: ${typePrimitive.content}")
                    }
                }
            }
        }

        override fun serialize(encoder: Encoder, value: ExtensionToDaemon) {
            val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("Expected a JSON encoder")
            // Each known variant is first encoded by its own generated serializer, which writes a
            // plain object without a discriminator.
            val (typeName, content) = when (value) {
                is UnaryCallResponse -> "unary_call_response" to
                        jsonEncoder.json.encodeToJsonElement(UnaryCallResponse.serializer(), value)
                is CallFailureResponse -> "call_failure_response" to
                        jsonEncoder.json.encodeToJsonElement(CallFailureResponse.serializer(), value)
                is Unknown -> throw SerializationException("Cannot serialize an unknown ExtensionToDaemon")
            }
            val typeObj = mapOf("type" to JsonPrimitive(typeName))
            // The cast holds because data class serializers produce objects; since content has no
            // "type" key, the merge only adds it, and it lands first because typeObj is on the
            // left.
            jsonEncoder.encodeJsonElement(JsonObject(typeObj + (content as JsonObject)))
        }
    }

}
