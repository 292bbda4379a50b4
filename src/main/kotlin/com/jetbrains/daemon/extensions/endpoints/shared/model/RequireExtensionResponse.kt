/*
 * Response model holding only the active version string, serialized under the name activeVersion.
 * Equality and hash code depend on that single field, and the nested Builder supports the
 * block-style factory function.
 */
package com.jetbrains.daemon.extensions.endpoints.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class RequireExtensionResponse public constructor(
    @SerialName("activeVersion")
    public val activeVersion: String,
) {
    override fun toString(): String = buildString {
        append("RequireExtensionResponse(")
        append("activeVersion=$activeVersion")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequireExtensionResponse) return false
        if (activeVersion != other.activeVersion) return false
        return true
    }

    /**
     * The hash is simply the string's hash, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = activeVersion.hashCode()

    public class Builder internal constructor() {
        public lateinit var activeVersion: String

        /**
         * Throws UninitializedPropertyAccessException if the block never assigned activeVersion.
         */
        internal fun build(): RequireExtensionResponse = RequireExtensionResponse(
            activeVersion = activeVersion,
        )
    }
}
