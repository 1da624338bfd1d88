/*
 * Forwards parsing and serialization to JsonSerializer, adding no behaviour of its own.
 */
package json

/**
 * JSON parsing under the name some callers use; the same Gson setup as [JsonSerializer].
 */
object GsonHelper {

    /** [json] read as a [type], or null when it is not valid JSON for that type. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = JsonSerializer.fromJson(json, type)

    /**
     * Same output as JsonSerializer.toJson; a null value gives the text "null".
     */
    @JvmStatic
    fun toJson(value: Any?): String = JsonSerializer.toJson(value)
}
