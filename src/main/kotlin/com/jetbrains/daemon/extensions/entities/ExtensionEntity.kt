/*
 * Keeps one durable record per extension in the rhizome database, looked up by its unique
 * extension id and holding the active version and the bundle it came from. Writes need a
 * ChangeScope: upsert updates an existing record through setInstalled or creates a new one.
 * bundleDirectory is recomputed from bundleId each time it is read.
 */
package com.jetbrains.daemon.extensions.entities

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.tool.version.Version
import com.jetbrains.app.tool.version.VersionSerializer
import com.jetbrains.daemon.extensions.DaemonExtensionPaths
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import java.nio.file.Path
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

class ExtensionEntity(override val eid: Int) : Entity {
  val extensionId: String by extensionIdAttr
  val extensionVersion: Version by versionAttr
  val bundleId: Uuid by bundleIdAttr

  val bundleDirectory: Path
    get() = DaemonExtensionPaths.bundleDirectory(bundleId)

  context(_: ChangeScope)
  fun setInstalled(version: Version, bundleId: Uuid) {
    this[versionAttr] = version
    this[bundleIdAttr] = bundleId
  }

  companion object : DurableEntityType<ExtensionEntity>(ExtensionEntity::class, ::ExtensionEntity) {
    private val extensionIdAttr = requiredValue("extensionId", String.serializer(), Indexing.UNIQUE)
    /**
     * The stored attribute name is "activeVersion" even though the property reading it is
     * extensionVersion.
     */
    private val versionAttr = requiredValue("activeVersion", VersionSerializer)
    private val bundleIdAttr = requiredValue("bundleId", Uuid.serializer())

    fun find(extensionId: String): ExtensionEntity? =
      entity(extensionIdAttr, extensionId)

    context(_: ChangeScope)
    fun upsert(extensionId: String, extensionVersion: Version, bundleId: Uuid): ExtensionEntity {
      // Because extensionIdAttr is indexed as unique, upsert keeps one entity per id: a repeat
      // call keeps the same eid and only replaces version and bundle id.
      val existing = find(extensionId)
      if (existing != null) {
        existing.setInstalled(extensionVersion, bundleId)
        return existing
      }
      return ExtensionEntity.new {
        it[extensionIdAttr] = extensionId
        it[versionAttr] = extensionVersion
        it[bundleIdAttr] = bundleId
        // Only new entities get the daemon storage key here; updated ones keep whatever they
        // already had.
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
    }
  }
}
