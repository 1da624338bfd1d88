package util

/**
 * Typed reads from a JSON-like map (maps, lists, strings, booleans as Gson decodes them). A key
 * that is missing or holds a value of another type gives the default (null for [getMap]).
 */

/** The map stored under [key], or null. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>?.getMap(key: String): Map<String, Any>? = this?.get(key) as? Map<String, Any>

/** The boolean under [key]; the strings "true"/"false" count too. */
fun Map<String, *>?.getBoolean(key: String, default: Boolean): Boolean =
    when (val value = this?.get(key)) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull() ?: default
        else -> default
    }

/** The string under [key]; numbers and booleans are given in their text form. */
fun Map<String, *>?.getString(key: String, default: String?): String? =
    when (val value = this?.get(key)) {
        is String -> value
        // Gson reads every JSON number as a Double: 3 comes back as 3.0 and is given as "3".
        is Number -> if (value.toDouble() % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is Boolean -> value.toString()
        else -> default
    }
