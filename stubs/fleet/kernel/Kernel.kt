/*
 * Stand-in for the host's kernel of the entity store: durable entity types, the storage key that
 * makes an entity durable, and change, the one way to write entities.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Store
import kotlin.reflect.KClass
import kotlinx.serialization.builtins.serializer

abstract class DurableEntityType<E : Entity>(entityClass: KClass<E>, constructor: (Int) -> E) : EntityType<E>(entityClass, constructor)

object Durable {
  val storageKeyAttr: Attribute<String?> = Attribute("storageKey", String.serializer(), null, required = false)
}

/** Runs [block] atomically against the entity store and saves the durable entities. */
suspend fun <T> change(block: ChangeScope.() -> T): T = Store.change(block)
