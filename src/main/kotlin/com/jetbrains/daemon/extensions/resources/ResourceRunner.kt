package com.jetbrains.daemon.extensions.resources

/**
 * Use a resource
 */
fun interface ResourceRunner<R : Any> {
    /**
     * Runs [block] against the resource identified by [resourceId].
     */
    suspend fun runResource(resourceId: String, block: suspend (R) -> Nothing): Nothing
}
