/*
 * Holds the shared Gson instance and builds on it. It offers list parsing that returns null on bad
 * or non-list input, plain serialization, and a streaming reader over JsonStream.
 */
package json

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Gson-backed JSON helpers.
 */
object JsonUtil {
    /**
     * A single default instance, handed out by getGson and passed to every JsonStream.
     */
    private val gson: Gson = Gson()

    /**
     * Parses a JSON array such as `["a","b"]` into the list type that [descriptor] describes, or
     * returns null when the text is not valid JSON of that shape.
     */
    @JvmStatic
    fun <T> listFromJson(json: String, descriptor: TypeDescriptor<T>): T? =
        try {
            // When the descriptor names a type that is not a list, the parsed value fails the safe
            // cast below and null is returned.
            val parsed: Any? = gson.fromJson<Any?>(json, descriptor.type)
            // Only the outer List is checked; the elements are whatever Gson built for the
            // descriptor's type.
            @Suppress("UNCHECKED_CAST")
            (parsed as? List<*>) as T?
        } catch (e: JsonParseException) {
            // Catches malformed text and JSON whose shape does not fit the type, e.g. "{}" read
            // into a list type.
            null
        }

    /** The Gson instance the app's JSON goes through (Retrofit's converter uses it too). */
    @JvmStatic
    fun getGson(): Gson = gson

    /** [value] as JSON text. */
    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * Reads [input] as a stream of JSON values of type [type], one after the other (the Flap
     * servers send long answers as a sequence of objects, one per line). The values are parsed
     * as they are taken from the returned stream, which closes [input] when closed.
     */
    @JvmStatic
    fun <T> fromJsonStreaming(input: java.io.InputStream, type: Class<T>): JsonStream<T> =
        JsonStream(gson, input, type)

    /** The same as [fromJsonStreaming]. */
    @JvmStatic
    fun <T> fromJsonStreamingGson(input: java.io.InputStream, type: Class<T>): JsonStream<T> =
        fromJsonStreaming(input, type)
}
