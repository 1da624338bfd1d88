/*
 * One shared kotlinx Json instance for both reading and writing. With explicitNulls off, null
 * properties are left out when encoding, and isLenient accepts unquoted strings.
 */
package app.serialization

import kotlinx.serialization.json.Json

/**
 * The JSON format of the API server's answers and of what the app sends it: keys the app doesn't
 * know are skipped, missing ones take their defaults, and nulls of non-null fields with defaults
 * read as the defaults.
 */
val json: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    isLenient = true
}
