/*
 * Stand-in for the host's storage key of durable entities: an entity whose storage key attribute
 * holds it is saved with the daemon's data and is back after a restart.
 */
package com.jetbrains.app.daemon.rhizome

const val daemonStorageKey: String = "daemon"
