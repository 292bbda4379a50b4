/*
 * Serializable sealed hierarchy of entrypoint kinds, decoded polymorphically by its serial names.
 */
package com.jetbrains.daemon.extensions.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Entrypoint {
    /**
     * "standalone" is the discriminator value that selects this variant when decoding.
     */
    @Serializable
    @SerialName("standalone")
    data class Standalone(val executable: String) : Entrypoint
}
