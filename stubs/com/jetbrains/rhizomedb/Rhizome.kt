/*
 * Stand-in for the host's entity store: typed entities made of attributes, looked up by attribute
 * value and changed only inside a ChangeScope (see fleet.kernel.change). Durable entities, those
 * with a storage key, are saved through their attributes' serializers in a file under the daemon's
 * data directory, and come back when their type is registered after a restart.
 */
package com.jetbrains.rhizomedb

import com.jetbrains.app.daemon.shared.DaemonPaths
import fleet.kernel.Durable
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

interface Entity {
  val eid: Int
}

enum class Indexing { UNIQUE }

class Attribute<T> internal constructor(
  val name: String,
  internal val serializer: KSerializer<T & Any>,
  internal val indexing: Indexing?,
  internal val required: Boolean,
) {
  /** Reads the attribute of an entity, as in `val name: String by nameAttr`. */
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = synchronized(Store) {
    val stored = checkNotNull(Store.entities[thisRef.eid]) { "Entity ${thisRef.eid} does not exist" }
    check(!required || stored.values.containsKey(this)) { "Entity ${thisRef.eid} has no '$name'" }
    @Suppress("UNCHECKED_CAST")
    stored.values[this] as T
  }
}

abstract class EntityType<E : Entity>(entityClass: KClass<E>, private val constructor: (Int) -> E) {
  internal val typeName: String = entityClass.java.name
  internal val attributes = mutableListOf<Attribute<*>>(Durable.storageKeyAttr)

  protected fun <T : Any> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null): Attribute<T> =
    Attribute(name, serializer, indexing, required = true).also { attributes += it }

  protected fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>): Attribute<T?> =
    Attribute<T?>(name, serializer, null, required = false).also { attributes += it }

  internal fun instance(eid: Int): E = constructor(eid)

  fun all(): List<E> = synchronized(Store) { Store.entities.filterValues { it.type == this }.keys.map(::instance) }

  context(scope: ChangeScope)
  fun new(init: (EntityBuilder) -> Unit): E {
    val builder = EntityBuilder()
    init(builder)
    return instance(scope.create(this, builder.values))
  }
}

class EntityBuilder internal constructor() {
  internal val values = HashMap<Attribute<*>, Any?>()

  operator fun <T> set(attribute: Attribute<T>, value: T) {
    values[attribute] = value
  }
}

/** The entity whose [attribute] holds [value], if any. */
fun <E : Entity, T> entity(attribute: Attribute<T>, value: T): E? = synchronized(Store) {
  val eid = Store.holderOf(attribute, value) ?: return null
  @Suppress("UNCHECKED_CAST")
  Store.entities.getValue(eid).type.instance(eid) as E
}

context(scope: ChangeScope)
operator fun <T> Entity.set(attribute: Attribute<T>, value: T) = scope.update(eid, attribute, value)

internal class StoredEntity(val type: EntityType<*>, val values: MutableMap<Attribute<*>, Any?>) {
  fun copy() = StoredEntity(type, HashMap(values))
}

/** What a change may do; obtained from fleet.kernel.change. */
class ChangeScope internal constructor() {
  fun register(type: EntityType<*>) {
    if (!Store.registered.add(type)) return
    for (saved in Store.unregistered.remove(type.typeName).orEmpty()) {
      val values = HashMap<Attribute<*>, Any?>()
      for ((name, value) in saved.jsonObject) {
        val attribute = type.attributes.firstOrNull { it.name == name } ?: continue
        values[attribute] = Json.decodeFromJsonElement(attribute.serializer, value)
      }
      Store.entities[Store.nextEid++] = StoredEntity(type, values)
    }
  }

  fun delete(entity: Entity) {
    Store.entities.remove(entity.eid)
  }

  internal fun create(type: EntityType<*>, values: Map<Attribute<*>, Any?>): Int {
    val eid = Store.nextEid++
    Store.entities[eid] = StoredEntity(type, HashMap())
    type.attributes.filter { it.required && it != Durable.storageKeyAttr }.forEach {
      require(it in values) { "A new ${type.typeName} needs '${it.name}'" }
    }
    for ((attribute, value) in values) update(eid, attribute, value)
    return eid
  }

  internal fun update(eid: Int, attribute: Attribute<*>, value: Any?) {
    val stored = checkNotNull(Store.entities[eid]) { "Entity $eid does not exist" }
    if (attribute.indexing == Indexing.UNIQUE) {
      val holder = Store.holderOf(attribute, value)
      require(holder == null || holder == eid) { "'${attribute.name}' = $value is taken by entity $holder" }
    }
    stored.values[attribute] = value
  }
}

internal object Store {
  private val file = DaemonPaths.dataDirectory.resolve("entities.json")
  var nextEid = 1
  var entities = HashMap<Int, StoredEntity>()
  val registered = mutableSetOf<EntityType<*>>()
  /** Saved entities of types not registered yet, by type name. */
  val unregistered: MutableMap<String, JsonArray> =
    if (Files.exists(file)) Json.parseToJsonElement(Files.readString(file)).jsonObject.mapValuesTo(HashMap()) { it.value as JsonArray }
    else HashMap()

  /** The first entity whose [attribute] holds [value]. */
  fun holderOf(attribute: Attribute<*>, value: Any?): Int? =
    entities.entries.firstOrNull { it.value.values[attribute] == value }?.key

  /** Runs [block] atomically: a failure leaves the entities as they were. */
  fun <T> change(block: ChangeScope.() -> T): T = synchronized(this) {
    val before = HashMap(entities.mapValues { it.value.copy() })
    try {
      block(ChangeScope()).also { save() }
    } catch (t: Throwable) {
      entities = before
      throw t
    }
  }

  private fun save() {
    val saved = LinkedHashMap<String, JsonElement>(unregistered)
    for (type in registered) {
      saved[type.typeName] = JsonArray(entities.values.filter { it.type == type && it.values[Durable.storageKeyAttr] != null }.map { entity ->
        JsonObject(entity.values.filterValues { it != null }.entries.associate { (attribute, value) ->
          @Suppress("UNCHECKED_CAST")
          attribute.name to Json.encodeToJsonElement(attribute.serializer as KSerializer<Any>, value!!)
        })
      })
    }
    Files.createDirectories(file.parent)
    val temporary = file.resolveSibling("${file.fileName}.tmp")
    Files.writeString(temporary, JsonObject(saved).toString())
    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}
