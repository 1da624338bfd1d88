package app.util.delegate

import kotlin.reflect.KProperty

/**
 * A getter-only property delegate for a read-only property of type [V] that doesn't specify how the value is initialised.
 *
 * @param T the type of object which owns the delegated property.
 */
interface ReadOnlyProperty<in T, out V> {
  /**
   * Gets the value of the property for the specified [thisRef] and [property].
   */
  operator fun getValue(thisRef: T, property: KProperty<*>): V
}
