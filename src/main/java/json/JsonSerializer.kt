/*
 * Wraps a default Gson instance with static helpers that turn objects into JSON text and parse
 * text or UTF-8 bytes back, mapping parse failures to null.
 */
package json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.InputStreamReader

/**
 * Gson-backed conversion of objects to and from JSON text. The fromJson calls return null when the
 * text is not valid JSON of the asked shape (or is the JSON literal null).
 */
object JsonSerializer {
    private val gson: Gson = Gson()

    /** The JSON text of [value]; maps and lists become JSON objects and arrays. */
    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Parses [json] into the (possibly generic) type [token] captures. */
    @JvmStatic
    fun <T> fromJson(json: String, token: TypeDescriptor<T>): T? =
        try {
            // The descriptor supplies a full Type, so generics such as Map<String, Any> survive
            // erasure.
            gson.fromJson<T>(json, token.type)
        } catch (e: JsonParseException) {
            // JsonParseException is the parent of Gson's syntax and I/O exceptions, so malformed
            // text ends here.
            null
        }

    /** Parses [json] into an instance of [type]. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? =
        try {
            gson.fromJson(json, type)
        } catch (e: JsonParseException) {
            null
        }

    /** Parses UTF-8 JSON [bytes] into an instance of [type]. */
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: Class<T>): T? =
        try {
            // use closes the reader even when parsing throws; an empty byte array reads as null.
            InputStreamReader(bytes.inputStream(), Charsets.UTF_8).use { gson.fromJson(it, type) }
        } catch (e: JsonParseException) {
            null
        }
}
