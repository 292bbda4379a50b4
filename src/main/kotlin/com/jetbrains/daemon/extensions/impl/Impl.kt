/*
 * Shared extension plumbing: a tagged logger, shutdown and idle durations, a helper for named
 * child scopes, and untilDeath, which races a block against a death signal.
 */
package com.jetbrains.daemon.extensions.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Logger for extension classes.
 */
public val LOG: Logger = Logger.tag("extensions")

private const val EXTENSION_IDLE_TIMEOUT_SECONDS_ENV = "JETBRAINS_DAEMON_EXTENSION_IDLE_TIMEOUT_SECONDS"

/**
 * The period for which an [Extension] is allowed for performing its graceful shutdown work.
 */
public val SHUTDOWN_GRACE_PERIOD: Duration = 5.seconds

/**
 * Read in whole seconds from the environment; a missing or non-numeric value such as "abc" falls
 * back to five minutes.
 */
public val EXTENSION_IDLE_PERIOD: Duration = System.getenv(EXTENSION_IDLE_TIMEOUT_SECONDS_ENV)
  ?.toLongOrNull()?.seconds
  ?: 5.minutes

/**
 * The new job is a child of the receiver's job, so cancelling the parent cancels this scope; a
 * supervisor job keeps one failing child from cancelling its siblings.
 */
internal fun CoroutineScope.childScope(name: String, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext.job
  val job = if (supervisor) SupervisorJob(parent) else Job(parent)
  return CoroutineScope(coroutineContext + job + CoroutineName(name))
}

/**
 * Starts block undispatched, then returns its value unless death completes first, in which case
 * its Throwable is thrown and coroutineScope cancels block.
 */
suspend fun <T> untilDeath(death: Deferred<Throwable>, block: suspend CoroutineScope.() -> T): T =
  coroutineScope<T> {
    val value = async(start = CoroutineStart.UNDISPATCHED, block = block)

    select {
      death.onAwait { throw it }
      value.onAwait { it }
    }
  }
