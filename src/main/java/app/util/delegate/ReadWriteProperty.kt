package app.util.delegate

import kotlin.reflect.KProperty

/**
 * Provides the getter and setter functions to access a Kotlin read/write property of type [V].
 *
 * @param T the type of object which owns the delegated property.
 */
interface ReadWriteProperty<in T, V> : ReadOnlyProperty<T, V> {
  /**
   * Gets the value of the property for the specified [thisRef] and [property].
   */
  public override operator fun getValue(thisRef: T, property: KProperty<*>): V

  /**
   * Sets the value of the property for the specified [thisRef] and [property] of the given [value].
   */
  public operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
