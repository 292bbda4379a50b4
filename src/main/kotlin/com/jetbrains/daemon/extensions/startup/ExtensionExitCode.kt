/*
 * Wraps an integer exit code that compares by value and prints with its known name; the companion
 * defines codes 0, 1 and 2.
 */
package com.jetbrains.daemon.extensions.startup

/**
 * Represents possible termination codes for extensions.
 */
class ExtensionExitCode(val value: Int) {
    public companion object {
        val SUCCESS = ExtensionExitCode(0)
        val FAILURE = ExtensionExitCode(1)
        val INVALID_USAGE = ExtensionExitCode(2)
    }

    /**
     * Any other value prints as UNKNOWN_EXIT_CODE, so 7 gives "7 (UNKNOWN_EXIT_CODE)".
     */
    private val name get() = when (value) {
        SUCCESS.value -> "SUCCESS"
        FAILURE.value -> "FAILURE"
        INVALID_USAGE.value -> "INVALID_USAGE"
        else -> "UNKNOWN_EXIT_CODE"
    }

    /**
     * A fresh ExtensionExitCode(1) equals FAILURE.
     */
    override fun equals(other: Any?): Boolean {
        return other is ExtensionExitCode && value == other.value
    }

    override fun hashCode() = value

    override fun toString() = "$value ($name)"
}
