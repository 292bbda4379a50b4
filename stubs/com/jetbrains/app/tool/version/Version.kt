/*
 * Stand-in for the host's version type: dot-separated numbers with an optional "-SNAPSHOT".
 * Versions compare number by number (a missing number counts as 0), and a snapshot sorts before
 * its release.
 */
package com.jetbrains.app.tool.version

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class Version private constructor(private val numbers: List<Int>, private val snapshot: Boolean) : Comparable<Version> {
  fun isSnapshot(): Boolean = snapshot

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
      val c = numbers.getOrElse(i) { 0 }.compareTo(other.numbers.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return other.snapshot.compareTo(snapshot)
  }

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  override fun hashCode(): Int = numbers.dropLastWhile { it == 0 }.hashCode() * 31 + snapshot.hashCode()

  override fun toString(): String = numbers.joinToString(".") + if (snapshot) SNAPSHOT_SUFFIX else ""

  companion object {
    private const val SNAPSHOT_SUFFIX = "-SNAPSHOT"

    fun parseOrNull(text: String): Version? {
      val snapshot = text.endsWith(SNAPSHOT_SUFFIX)
      val parts = text.removeSuffix(SNAPSHOT_SUFFIX).split('.')
      if (parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
      return Version(parts.map { it.toIntOrNull() ?: return null }, snapshot)
    }
  }
}

object VersionSerializer : KSerializer<Version> {
  override val descriptor = PrimitiveSerialDescriptor("com.jetbrains.app.tool.version.Version", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Version) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): Version {
    val text = decoder.decodeString()
    return Version.parseOrNull(text) ?: throw SerializationException("Cannot parse version '$text'")
  }
}
