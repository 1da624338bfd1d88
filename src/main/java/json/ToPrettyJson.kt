/*
 * Pretty-prints any non-null value with one shared Gson instance, and turns the three failures
 * caught below into null.
 */
package json

import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException

/**
 * serializeNulls keeps null fields in the output as null instead of dropping them.
 */
private val prettyGson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

/**
 * This value as indented JSON text, for reading by people (bug reports, debug screens). Null when
 * the value is null or can't be written as JSON.
 */
fun Any?.toPrettyJson(): String? =
    if (this == null) {
        null
    } else {
        try {
            prettyGson.toJson(this)
        } catch (e: JsonIOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: StackOverflowError) {
            null
        }
    }
