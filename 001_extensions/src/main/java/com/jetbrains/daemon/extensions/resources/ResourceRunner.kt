package com.jetbrains.daemon.extensions.resources

/**
 * Use a resource
 */
interface ResourceRunner<in R : Any> {
    /**
     * Runs [block] against the resource identified by [resourceId].
     */
    suspend fun runResource(resourceId: String, block: suspend R.() -> Any?): Any?
}
