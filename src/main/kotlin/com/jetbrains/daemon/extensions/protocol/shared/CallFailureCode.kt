/*
 * Converts call failure codes to and from their wire strings with a hand-written serializer tied
 * to the enum. Decoding reads one string and maps it to a constant; encoding writes the matching
 * string through any encoder.
 */
package com.jetbrains.daemon.extensions.protocol.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Failure code of a call, serialized as an upper-case string (only through a JSON decoder).
 */
@Serializable(with = CallFailureCode.Serializer::class)
enum class CallFailureCode {
    BadRequest,

    NotFound,

    Conflict,

    InternalError;

    object Serializer : KSerializer<CallFailureCode> {
        /**
         * Declaring a primitive string kind makes formats treat the value as a plain string.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.jetbrains.daemon.extensions.protocol.shared.CallFailureCode", PrimitiveKind.STRING)

        /**
         * Matching is exact and case-sensitive, so "not_found" or "NotFound" throws a
         * SerializationException instead of mapping to a constant.
         */
        override fun deserialize(decoder: Decoder): CallFailureCode {
            // Any non-JSON format fails here, before anything is read.
            val jsonDecoder =
                decoder as? JsonDecoder ?: throw SerializationException("Expected a JSON decoder")
            val value = jsonDecoder.decodeString()
            return when (value) {
                "BAD_REQUEST" -> BadRequest
                "NOT_FOUND" -> NotFound
                "CONFLICT" -> Conflict
                "INTERNAL_ERROR" -> InternalError
                else -> throw SerializationException("Unknown CallFailureCode value: $value")
            }
        }

        override fun serialize(encoder: Encoder, value: CallFailureCode) {
            // The exhaustive when means a new constant won't compile until it gets a branch, and
            // each string matches what deserialize accepts, so NotFound becomes "NOT_FOUND" and
            // then NotFound again.
            when (value) {
                BadRequest -> encoder.encodeString("BAD_REQUEST")
                NotFound -> encoder.encodeString("NOT_FOUND")
                Conflict -> encoder.encodeString("CONFLICT")
                InternalError -> encoder.encodeString("INTERNAL_ERROR")
            }
        }
    }
}
