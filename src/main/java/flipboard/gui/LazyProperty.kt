/*
 * Delegate that runs its initializer with the owner and property on the first getValue, then
 * returns the stored result.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A read-only delegate whose value is computed from the owner and the property on first read, then
 * kept. Reads after the first return the same value without running the initializer again.
 */
class LazyProperty<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    /**
     * A private marker, so a computed null still counts as set.
     */
    private object Unset

    private var value: Any? = Unset

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value === Unset) {
            value = initializer(thisRef, property)
        }
        return value as V
    }
}
