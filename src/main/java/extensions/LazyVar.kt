/*
 * A read-write delegate that computes its value on first read, unless a write came first.
 */
package extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that works out its value with [initializer] on first read, like lazy, but
 * can also be assigned; an assigned value replaces the computed one.
 */
class LazyVar<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * This is kept apart from value, so a computed or assigned null still counts as set and the
     * initializer is not run again.
     */
    private var initialized = false
    private var value: T? = null

    /**
     * The cast is unchecked because value is T?; once initialized it holds a T, including a
     * nullable T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    /**
     * A write before any read means initializer never runs.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
