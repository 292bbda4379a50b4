/*
 * Stand-in for the host's archive helper: unpacks a tar file with Apache commons-compress, keeping
 * each file's executable bit.
 */
package com.jetbrains.app.archive

import java.nio.file.Files
import java.nio.file.Path
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

fun untar(tar: Path, directory: Path) {
  val root = directory.toAbsolutePath().normalize()
  TarArchiveInputStream(Files.newInputStream(tar)).use { input ->
    while (true) {
      val entry = input.nextEntry ?: break
      val target = root.resolve(entry.name).normalize()
      require(target.startsWith(root)) { "Tar entry '${entry.name}' points outside of $root" }
      when {
        entry.isDirectory -> Files.createDirectories(target)
        entry.isFile -> {
          Files.createDirectories(target.parent)
          Files.copy(input, target)
          if (entry.mode and "111".toInt(8) != 0) target.toFile().setExecutable(true)
        }
      }
    }
  }
}
