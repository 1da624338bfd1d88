/*
 * Holds one Gson with default settings and routes every string, byte and file read through a
 * private parse that turns a null input or a parse failure into null. Byte input is decoded as
 * UTF-8 before parsing. Writing goes through toJson, and writeToFile writes a temporary file
 * before moving it into place. The stream readers hand the same Gson to JsonStreamIterator and
 * differ only in the streaming flag.
 */
package ui

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import json.TypeDescriptor
import java.io.IOException
import java.lang.reflect.Type

/**
 * The app's JSON serializer (Gson). Parsing helpers return null for input that is not valid
 * JSON for the requested type, rather than throwing.
 */
object CoreActionConfig {
    /**
     * Created once, with no custom adapters or naming policy; every method here uses it.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * Gives the same output as toJson.
     */
    @JvmStatic
    fun serialize(value: Any?): String = toJson(value)

    @JvmStatic
    fun <T> fromJsonString(json: String?, descriptor: TypeDescriptor<T>): T? = parse(json, descriptor.type)

    /**
     * Bytes that aren't valid UTF-8 are decoded with replacement characters rather than failing.
     */
    @JvmStatic
    fun <T> parseBytes(bytes: ByteArray?, clazz: Class<T>): T? = parse(bytes?.toString(Charsets.UTF_8), clazz)

    /**
     * Like [parseBytes], for callers that need the parsed value.
     */
    @JvmStatic
    fun <T> deserialize(bytes: ByteArray?, clazz: Class<T>): T? = parseBytes(bytes, clazz)

    /** Parses [json] as a [clazz]; null when it is null or not valid JSON for it. */
    @JvmStatic
    fun <T> parseString(json: String?, clazz: Class<T>): T? = parse(json, clazz)

    /** Parses UTF-8 JSON [bytes] as a [clazz]; null when they are null or not valid JSON for it. */
    @JvmStatic
    fun <T> fromJsonBytes(bytes: ByteArray?, clazz: Class<T>): T? = parseBytes(bytes, clazz)

    /**
     * Parses UTF-8 JSON [bytes] as the generic [type] (e.g. a TypeToken's type); null when they
     * are null or not valid JSON for it.
     */
    @JvmStatic
    fun parseBytesOfType(bytes: ByteArray?, type: Type): Any? = parse<Any>(bytes?.toString(Charsets.UTF_8), type)

    /** Reads [file] as JSON of a [clazz]; null when the file can't be read or is not valid JSON for it. */
    @JvmStatic
    fun <T> parseFile(file: java.io.File, clazz: Class<T>): T? {
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            return null
        }
        return parse(text, clazz)
    }

    /**
     * Writes [value] as JSON to [file]. The JSON goes to a temporary file beside it that then
     * replaces [file], so readers never see a half-written file. Throws IOException on failure.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeToFile(value: Any?, file: java.io.File) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory, so the rename stays on one file system;
        // for settings.json it is settings.json.tmp.
        val temp = java.io.File(file.parentFile, file.name + ".tmp")
        temp.writeText(toJson(value), Charsets.UTF_8)
        // If renameTo fails, the content is copied over file and the temporary file is deleted.
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }

    /**
     * The values of type [clazz] in the JSON [stream] (an array, or values one after another),
     * read one at a time: each value is read whole and then converted, and one that doesn't fit
     * is skipped.
     */
    @JvmStatic
    fun <T> parse(stream: java.io.InputStream, clazz: Class<T>): JsonStreamIterator<T> =
        JsonStreamIterator(stream, clazz, gson, streaming = false)

    /**
     * The values of type [clazz] in the JSON [stream], read straight through Gson's type adapter
     * (no intermediate tree); a value that can't be read ends the stream.
     */
    @JvmStatic
    fun <T> parseWithGson(stream: java.io.InputStream, clazz: Class<T>): JsonStreamIterator<T> =
        JsonStreamIterator(stream, clazz, gson, streaming = true)

    /**
     * Both String and Class callers land here, because a Class is a Type; the caller's T is taken
     * unchecked.
     */
    private fun <T> parse(json: String?, type: Type): T? {
        if (json == null) return null
        // Malformed JSON, read errors and state errors all give null; any other exception
        // propagates.
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            null
        } catch (e: IOException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
    }
}
