/*
 * Pools reusable objects in per-key queues, capped at a number per key, and takes them back out by
 * type.
 */
package util

/**
 * Keeps views (or other objects) that went out of use, grouped by key, so they can be taken back
 * instead of built again. Each key holds at most [maxPerKey] objects; [initialKeys] is only the
 * expected number of keys.
 */
class ViewPool<K>(initialKeys: Int, private val maxPerKey: Int) {
    /**
     * The capacity is at least 1, so an expected key count of zero or below still gives a valid
     * map.
     */
    private val pool = HashMap<K, ArrayDeque<Any>>(maxOf(initialKeys, 1))

    /** Keeps [item] under [key]; dropped when the key already holds [maxPerKey] objects. */
    fun put(key: K, item: Any) {
        val items = pool.getOrPut(key) { ArrayDeque() }
        // Items are compared by identity, so the same object is never kept twice under one key.
        if (items.size < maxPerKey && items.none { it === item }) items.addLast(item)
    }

    /** Takes an object kept under [key] out of the pool, or null when none of [type] is there. */
    fun <T> take(key: K, type: Class<T>): T? {
        val items = pool[key] ?: return null
        // The iterator lets the loop remove the matching item alone; items of other types stay
        // pooled in their order.
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (type.isInstance(item)) {
                // The first item of the requested type is taken, searching from the oldest.
                iterator.remove()
                return type.cast(item)
            }
        }
        return null
    }

    /** Drops everything kept. */
    fun clear() = pool.clear()
}
