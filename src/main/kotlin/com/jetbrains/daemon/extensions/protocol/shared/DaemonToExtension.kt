/*
 * Defines the commands a daemon sends to an extension and a custom JSON serializer that writes
 * each command as one flat object tagged by a string "type" field. Decoding reads the whole frame
 * as a tree, removes "type", and passes the rest to the generated serializer of the matching
 * variant. Unrecognized tags become Unknown only when ignoreUnknownKeys is on. Encoding reverses
 * this by adding "type" to the variant's encoded object, and both directions need kotlinx JSON
 * encoders and decoders.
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

/**
 * Incoming commands from the daemon to an extension. Wire frames encode the variant via
 * the `type` discriminator — unknown variants land in [Unknown] when the JSON configuration
 * ignores unknown keys, otherwise deserialization fails.
 */
@Serializable(with = DaemonToExtension.Serializer::class)
public sealed interface DaemonToExtension {
    /**
     * jsonBody has a default, so frames may omit it, but streaming has none and must always be
     * present.
     */
    @Serializable
    @SerialName("call_request")
    public data class CallRequest(
        val callToken: String,
        val path: String,
        val jsonBody: String? = null,
        val streaming: Boolean,
    ) : DaemonToExtension

    @Serializable
    @SerialName("call_canceled")
    public data class CallCanceled(
        val callToken: String,
    ) : DaemonToExtension

    /**
     * Keeps the raw frame, including the `type` discriminator.
     */
    public data class Unknown(
        val data: JsonObject,
    ) : DaemonToExtension

    /**
     * Reads and writes variants as a flat JSON object with a string `type` discriminator.
     */
    public object Serializer : KSerializer<DaemonToExtension> {
        /**
         * The descriptor only names the type and declares no elements, because the shape is built
         * by hand below.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.jetbrains.daemon.extensions.protocol.shared.DaemonToExtension")

        override fun deserialize(decoder: Decoder): DaemonToExtension {
            val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("Expected a JSON decoder")
            val tree = jsonDecoder.decodeJsonElement() as? JsonObject
                ?: throw SerializationException("Expected a JSON object")
            // A missing "type", or a non-string one such as 5, fails here before any variant is
            // tried.
            val type = (tree["type"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?: throw SerializationException("The type discriminator must be a string")
            // The variant serializers do not declare "type", so leaving it in would fail as an
            // unknown key when ignoreUnknownKeys is off.
            val body = JsonObject(tree.minus("type"))
            return when (type) {
                "call_request" -> jsonDecoder.json.decodeFromJsonElement(CallRequest.serializer(), body)
                "call_canceled" -> jsonDecoder.json.decodeFromJsonElement(CallCanceled.serializer(), body)
                else -> if (jsonDecoder.json.configuration.ignoreUnknownKeys) {
                    // Passes the original tree, so the tag survives, e.g. {"type":"ping"} is kept
                    // whole.
                    Unknown(tree)
                } else {
                    throw SerializationException("Unknown DaemonToExtension variant: $type")
                }
            }
        }

        override fun serialize(
            encoder: Encoder,
            value: DaemonToExtension,
        ) {
            val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("Expected a JSON encoder")
            val (type, body) = when (value) {
                is CallRequest -> "call_request" to jsonEncoder.json.encodeToJsonElement(CallRequest.serializer(), value)
                is CallCanceled -> "call_canceled" to jsonEncoder.json.encodeToJsonElement(
                    CallCanceled.serializer(),
                    value,
                )
                is Unknown -> throw SerializationException("Cannot serialize an unknown DaemonToExtension")
            }
            // Example: CallCanceled("t1") becomes {"type":"call_canceled","callToken":"t1"}.
            jsonEncoder.encodeJsonElement(JsonObject(mapOf("type" to JsonPrimitive(type)) + (body as JsonObject)))
        }
    }
}
