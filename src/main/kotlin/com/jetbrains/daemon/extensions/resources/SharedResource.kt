/*
 * Tracks one shared resource's lifecycle: its value, the exception that ended it, a count of
 * current users and idle-shutdown bookkeeping.
 */
package com.jetbrains.daemon.extensions.resources

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class SharedResource<R : Any>(val id: String) {
    val ready: CompletableDeferred<R> = CompletableDeferred()
    val death: CompletableDeferred<SharedResourceException> = CompletableDeferred()
    val restartAllowed: CompletableDeferred<Unit> = CompletableDeferred()

    // number of calls currently using the resource
    var users: Int = 0
    var closing: Boolean = false

    /**
     * Null until death completes, so getCompleted is only reached once a value exists.
     */
    val deathCause: SharedResourceException? get() = if (death.isCompleted) death.getCompleted() else null

    // an idle shutdown only proceeds if the generation is unchanged since it was scheduled
    var idleGeneration: Long = 0L
    var idleShutdownJob: Job? = null

    lateinit var resourceJob: Job

    fun shouldShutdown(): Boolean = users == 0 && !closing && !death.isCompleted

    /**
     * Succeeds only if still idle and the generation is unchanged; for example, scheduled at 3 and
     * then bumped to 4 returns false.
     */
    fun startIdleShutdown(expectedGeneration: Long): Boolean {
        if (shouldShutdown() && idleGeneration == expectedGeneration) {
            closing = true
            idleShutdownJob = null
            return true
        }
        return false
    }

    val isObsolete: Boolean get() = closing || death.isCompleted || resourceJob.isCompleted

    /**
     * Records the cause before cancelling and joining the job; a second stop keeps the first
     * cause.
     */
    suspend fun stop(t: SharedResourceException) {
        death.complete(t)
        resourceJob.cancel()
        resourceJob.join()
    }
}
