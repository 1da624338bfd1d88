/*
 * Walks a dot-separated key path through nested maps and returns the map at its end, or null.
 */
package util

object MapUtil {
    /**
     * Follows [keyPath], a dot-separated list of keys, through nested maps and returns the map
     * found at its end. Null when the map is null, a key is missing or a value on the way is not
     * a map.
     */
    @JvmStatic
    fun getMap(map: Map<String, Any?>?, keyPath: String): Map<String, Any?>? {
        var current: Map<*, *> = map ?: return null
        for (key in keyPath.split('.')) {
            // Empty segments are skipped: "a..b" reads a then b, and an empty path gives the map
            // itself.
            if (key.isEmpty()) continue
            // A missing key or a value that is not a map ends the walk with null.
            current = current[key] as? Map<*, *> ?: return null
        }
        @Suppress("UNCHECKED_CAST")
        return current as Map<String, Any?>
    }
}
