/*
 * Keeps at most one live resource per id, shared by concurrent withResource callers and counted in
 * users, with a map guarded by a mutex. acquire creates an entry or joins the current one and
 * starts a lazy coroutine for a new entry. That coroutine hands the value to waiters through ready
 * and stays inside runner.runResource until death completes. release decrements users and may
 * schedule a delayed idle shutdown. stopResource puts a pre-closed gate entry in the map, so
 * acquire callers spin until the old resource has finished and the gate's restartAllowed
 * completes.
 */
package com.jetbrains.daemon.extensions.resources

import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.extensions.impl.LOG
import com.jetbrains.daemon.extensions.impl.childScope
import com.jetbrains.daemon.extensions.impl.untilDeath
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages a set of shared resources, where resource `R` is shared between several users.
 * [withResource] allows accessing the resource, starting it if needed and keeping it alive until the block finishes
 */
class SharedResources<R: Any> internal constructor(
  parent: CoroutineScope,
  private val debugName: String,
  private val idleTimeout: Duration,
  private val runner: ResourceRunner<R>,
) {
  /**
   * Every resource and idle-shutdown coroutine runs in this child scope, so awaitCompleted returns
   * only once all of them have ended.
   */
  private val cs = parent.childScope(name = debugName)

  private val map = HashMap<String, SharedResource<R>>()
  /**
   * Map changes and the entry fields users, idleGeneration and idleShutdownJob are only touched
   * while holding this lock.
   */
  private val mapLock = Mutex()

  suspend fun awaitCompleted() {
    cs.coroutineContext.job.join()
  }

  /**
   * The NonCancellable release means a cancelled caller still gives back its use. If the resource
   * dies before becoming ready, ready.await throws the entry's deathCause.
   */
  suspend fun <T> withResource(id: String, block: suspend (R) -> T): T {
    val resource = acquire(id)
    try {
      val r = resource.ready.await()
      return untilDeath(resource.death) { block(r) }
    } finally {
      withContext(NonCancellable) {
        release(resource)
      }
    }
  }

  suspend fun stopResource(id: String, reason: String, block: suspend () -> Unit) {
    // The gate has an already-completed job and an open restartAllowed, so acquire cannot start a
    // new resource for this id until the gate is released.
    val gate = SharedResource<R>(id).apply {
      closing = true
      resourceJob = Job().apply {
        complete()
      }
    }
    var oldResource: SharedResource<R>? = null
    var waitFor: CompletableDeferred<Unit>? = null
    var oldShutdownJob: Job? = null
    mapLock.withLock {
      val old = map.get(id)
      // If an earlier stop is still in progress, its gate is found here, nothing is stopped, and
      // this call waits for that stop to finish instead.
      if (old != null && !old.restartAllowed.isCompleted) { // throttle restarts
        waitFor = old.restartAllowed
      }
      else {
        oldResource = old
        old?.closing = true
        oldShutdownJob = old?.idleShutdownJob
        old?.idleShutdownJob = null
      }
      map.put(id, gate)
    }
    // Cancelling the timer outside the lock keeps a pending idle shutdown from also stopping the
    // old resource.
    oldShutdownJob?.cancel()
    try {
      waitFor?.await()
      oldResource?.stop(ResourceStopException(reason))
      block()
    } finally {
      withContext(NonCancellable) {
        waitFor?.await()
        oldResource?.resourceJob?.join()
        mapLock.withLock {
          // A later stopResource may have replaced this gate, so only our own gate is removed.
          if (map[id] == gate) {
            map.remove(id)
          }
        }
        // This is completed last, so acquire callers waiting on the gate wake only after the block
        // and the old shutdown are done.
        gate.restartAllowed.complete(Unit)
      }
    }
  }

  private suspend fun acquire(id: String): SharedResource<R> {
    // a kind of spinlock loop, which will run until a non-obsolete resource is acquired
    while (true) {
      var resource: SharedResource<R>? = null
      var oldResource: SharedResource<R>? = null
      var idleShutdownJob: Job? = null
      var newResource: SharedResource<R>? = null
      mapLock.withLock {
        val current = map.get(id)
        // New entries start with users = 1. Their job is lazy and is started outside the lock by
        // startEntry.
        if (current == null) {
          val created = createRunningState(id)
          map.put(id, created)
          resource = created
          newResource = created
        }
        else if (current.isObsolete) {
          oldResource = current
        }
        else {
          current.users += 1
          // Bumping the generation leaves any pending idle-shutdown coroutine holding an older
          // generation than the entry.
          current.idleGeneration++
          idleShutdownJob = current.idleShutdownJob
          current.idleShutdownJob = null
          resource = current
        }
      }

      idleShutdownJob?.cancel()
      newResource?.let { startEntry(it) }

      resource?.let { return it }

      // For an obsolete entry, wait for its job and restart permission, then remove it only if the
      // map still holds it, and retry.
      val old = checkNotNull(oldResource)
      old.resourceJob.join()
      old.restartAllowed.await()
      mapLock.withLock {
        if (map.get(id) == old && old.resourceJob.isCompleted) {
          map.remove(id)
        }
      }
      // ... and then spin
    }
  }

  private fun createRunningState(id: String): SharedResource<R> {
    val resource = SharedResource<R>(id)
    // Only gates keep restartAllowed pending; a normal entry never throttles restarts.
    resource.restartAllowed.complete(Unit)
    resource.users = 1
    resource.resourceJob = resourceCoroutine(resource)
    return resource
  }

  private fun startEntry(entry: SharedResource<R>) {
    entry.resourceJob.start()
    // Once the job ends for any reason, the entry is dropped from the map if it is still current.
    cs.launch {
      entry.resourceJob.join()
      resourceFinished(entry)
    }
  }

  private fun resourceCoroutine(entry: SharedResource<R>): Job {
    val resourceJob = cs.launch(start = CoroutineStart.LAZY) {
      val id = entry.id
      val runResult = runCatching {
        // The callback never returns normally; it throws the death value, so runResource always
        // ends by exception once death completes.
        runner.runResource(id) { resource ->
          entry.ready.complete(resource)
          val registered = entry.death.await()
          throw registered
        }
      }
      // deathCause is still null only when nothing stopped the resource deliberately, meaning the
      // runner ended on its own.
      if (entry.deathCause == null) { // not stopping on purpose
        LOG.warn("$debugName '${id}' failed to run", runResult.exceptionOrNull())
        entry.death.complete(ResourceStoppingException(runResult.exceptionOrNull()))
      } else {
        LOG.info("$debugName '${id}' is gone", runResult.exceptionOrNull())
      }
    }
    // This also runs on scope cancellation. Completing an already-completed deferred has no
    // effect, so ready fails only if it never got a value.
    resourceJob.invokeOnCompletion { cause ->
      entry.death.complete(ResourceStoppingException(cause))
      entry.ready.completeExceptionally(checkNotNull(entry.deathCause))
    }
    return resourceJob
  }

  private suspend fun release(resource: SharedResource<R>) {
    var idleShutdownJob: Job? = null
    mapLock.withLock {
      check(resource.users > 0)
      resource.users -= 1
      // Example: users going 2→1 does nothing; 1→0 on a running job moves the generation from 3 to
      // 4 and arms a timer with 4.
      if (resource.shouldShutdown() && !resource.resourceJob.isCompleted) {
        resource.idleGeneration += 1
        val generation = resource.idleGeneration
        val job = idleShutdownCoroutine(resource, generation)
        resource.idleShutdownJob = job
        idleShutdownJob = job
      }
    }
    idleShutdownJob?.start()
  }

  private fun idleShutdownCoroutine(entry: SharedResource<R>, generation: Long): Job {
    return cs.launch(start = CoroutineStart.LAZY) {
      delay(idleTimeout)
      val doShutdown = mapLock.withLock {
        // The identity check stops a timer for a replaced entry from stopping its successor.
        map[entry.id] == entry && entry.startIdleShutdown(generation)
      }
      if (doShutdown) {
        entry.stop(ResourceIdleException("idle for ${idleTimeout}"))
      }
    }
  }

  private suspend fun resourceFinished(resource: SharedResource<R>) {
    var oldJob: Job? = null
    mapLock.withLock {
      val id = resource.id
      // An entry already replaced by a gate or a newer resource is left in place.
      if (map[id] == resource) {
        oldJob = resource.idleShutdownJob
        resource.idleShutdownJob = null
        map.remove(id)
      }
    }
    oldJob?.cancel()
  }
}
