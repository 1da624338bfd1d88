/*
 * Wraps MapUtil.getMap for callers that need a non-null map that holds no null values.
 */
package util

/**
 * Reads nested maps of a JSON-like map, for callers that want an empty map rather than null.
 */
object MapUtils {
    /**
     * The map found under [keyPath] (dot-separated keys) in [map]; an empty map when a key is
     * missing or a value on the way is not a map. Entries with null values are left out.
     */
    @JvmStatic
    fun getMap(map: Map<String, *>?, keyPath: String): Map<String, Any> {
        // The cast only fits MapUtil's parameter type; a null map or a missing path ends in the
        // empty map.
        val found = MapUtil.getMap(map?.let {
            @Suppress("UNCHECKED_CAST")
            it as Map<String, Any?>
        }, keyPath) ?: return emptyMap()
        // A new LinkedHashMap keeps the found map's order and is separate from it: {a=1, b=null}
        // gives {a=1}.
        val result = LinkedHashMap<String, Any>()
        for ((key, value) in found) {
            if (value != null) {
                result[key] = value
            }
        }
        return result
    }
}
