/*
 * Request model carrying an extension id, a version and an optional bundle path, serialized under
 * those same field names, with bundlePath falling back to null when absent. Equality and hashing
 * compare all three fields by value, and the nested Builder collects them for the block-style
 * factory function.
 */
package com.jetbrains.daemon.extensions.endpoints.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class RequireExtensionRequest public constructor(
    @SerialName("extensionId")
    public val extensionId: String,
    @SerialName("version")
    public val version: String,
    @SerialName("bundlePath")
    public val bundlePath: String? = null,
) {
    override fun toString(): String = buildString {
        append("RequireExtensionRequest(")
        append("extensionId=$extensionId, ")
        append("version=$version, ")
        append("bundlePath=$bundlePath")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequireExtensionRequest) return false
        if (extensionId != other.extensionId) return false
        if (version != other.version) return false
        if (bundlePath != other.bundlePath) return false
        return true
    }

    /**
     * Folds the fields in declaration order with multiplier 31, so equal requests always hash
     * equally; a null bundlePath adds 0.
     */
    override fun hashCode(): Int {
        var result = extensionId.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + (bundlePath?.hashCode() ?: 0)
        return result
    }

    public class Builder internal constructor() {
        public lateinit var extensionId: String
        public lateinit var version: String
        public var bundlePath: String? = null

        /**
         * Reading an unset lateinit extensionId or version throws
         * UninitializedPropertyAccessException, so both must be assigned first.
         */
        internal fun build(): RequireExtensionRequest = RequireExtensionRequest(
            extensionId = extensionId,
            version = version,
            bundlePath = bundlePath,
        )
    }
}
