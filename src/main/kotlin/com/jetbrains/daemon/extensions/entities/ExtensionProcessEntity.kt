/*
 * Records a process in the durable store under a unique process key, with its pid and an optional
 * token. find looks a record up by that key. create runs inside a ChangeScope and makes a new
 * entity tagged with the daemon storage key.
 */
package com.jetbrains.daemon.extensions.entities

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class ExtensionProcessEntity(override val eid: Int) : Entity {
  val processKey: String by processKeyAttr
  val pid: Long by pidAttr
  val processToken: String? by processTokenAttr

  companion object : DurableEntityType<ExtensionProcessEntity>(ExtensionProcessEntity::class, ::ExtensionProcessEntity) {
    private val processKeyAttr = requiredValue("processKey", String.serializer(), Indexing.UNIQUE)
    private val pidAttr = requiredValue("pid", Long.serializer())
    private val processTokenAttr = optionalValue("processToken", String.serializer())

    fun find(processKey: String): ExtensionProcessEntity? =
      entity(processKeyAttr, processKey)

    /**
     * Unlike ExtensionEntity.upsert, create does no lookup first, so a caller wanting one record
     * per key has to call find before it.
     */
    context(_: ChangeScope)
    fun create(processKey: String, pid: Long, processToken: String?): ExtensionProcessEntity =
      ExtensionProcessEntity.new {
        it[processKeyAttr] = processKey
        it[pidAttr] = pid
        // processToken may be null, since this attribute is declared with optionalValue.
        it[processTokenAttr] = processToken
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
  }
}
