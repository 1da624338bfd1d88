/*
 * Any Exception from JsonSerializer.toJson becomes null; Errors still propagate.
 */
package json

/**
 * This object as JSON text, or null when it can't be serialized.
 */
fun Any.toJson(): String? = try {
    JsonSerializer.toJson(this)
} catch (e: Exception) {
    null
}
