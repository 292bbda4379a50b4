/*
 * Stand-in for the host's operating system check.
 */
package com.jetbrains.app.os

object Os {
  fun isUnix(): Boolean = !System.getProperty("os.name").startsWith("Windows")
}
