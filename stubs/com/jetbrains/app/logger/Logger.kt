/*
 * Stand-in for the host daemon's logger: tagged lines with a time and a level, written to the
 * daemon's standard error.
 */
package com.jetbrains.app.logger

import java.time.Instant

class Logger private constructor(val name: String) {
  internal fun log(level: String, message: String?, throwable: Throwable?) {
    val line = "${Instant.now()} $level [$name] ${message ?: ""}"
    synchronized(System.err) {
      System.err.println(line)
      throwable?.printStackTrace(System.err)
    }
  }

  companion object {
    internal fun create(name: String) = Logger(name)
  }
}

fun Logger.Companion.tag(name: String): Logger = create(name)

fun Logger.info(message: String, throwable: Throwable? = null) = log("INFO", message, throwable)
fun Logger.debug(message: String, throwable: Throwable? = null) = log("DEBUG", message, throwable)
fun Logger.warn(message: String, throwable: Throwable? = null) = log("WARN", message, throwable)
fun Logger.warn(throwable: Throwable) = log("WARN", throwable.message, throwable)

@JvmName("logInfo")
fun info(logger: Logger, message: String, throwable: Throwable? = null) = logger.info(message, throwable)
@JvmName("logDebug")
fun debug(logger: Logger, message: String, throwable: Throwable? = null) = logger.debug(message, throwable)
@JvmName("logWarn")
fun warn(logger: Logger, message: String, throwable: Throwable? = null) = logger.warn(message, throwable)
