/*
 * Stand-in for the host's command runner: runs a command to its end and captures what it printed
 * (standard output and error together).
 */
package com.jetbrains.app.daemon.os.process

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommandResult(val exitCode: Int, val output: Result<String>)

object CommandRunner {
  suspend fun runCapturingOutput(command: List<String>): CommandResult = withContext(Dispatchers.IO) {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    process.outputStream.close()
    val output = runCatching { process.inputStream.use { it.readBytes().decodeToString() } }
    CommandResult(process.waitFor(), output)
  }
}
