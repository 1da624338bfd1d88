/*
 * Keeps reusable views in per-key queues, capped at a number per key.
 */
package util

/**
 * Keeps views that left the screen so they can be reused instead of inflated again: up to
 * [maxPerKey] views for each key (typically the view's class).
 */
class ViewCache<K>(
    expectedKeys: Int,
    private val maxPerKey: Int,
) {
    /**
     * One first-in, first-out queue per key, created the first time a key is used.
     */
    private val cache = HashMap<K, ArrayDeque<Any>>(expectedKeys)

    /**
     * Stores [view] under [key]; it is dropped when [maxPerKey] views are already kept there.
     */
    fun put(key: K, view: Any) {
        val views = cache.getOrPut(key) { ArrayDeque() }
        // Views are compared by identity, so the same view is never kept twice under one key.
        if (views.size < maxPerKey && views.none { it === view }) {
            views.addLast(view)
        }
    }

    /**
     * Takes a kept view of [type] out of the cache, or returns null when there is none.
     */
    fun <T> get(key: K, type: Class<T>): T? {
        val views = cache[key] ?: return null
        while (views.isNotEmpty()) {
            // The oldest kept views are taken out first.
            val view = views.removeFirst()
            if (type.isInstance(view)) {
                return type.cast(view)
            }
        }
        return null
    }
}
