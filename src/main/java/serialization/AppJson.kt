/*
 * Builds one tolerant kotlinx.serialization Json configuration once and hands the same instance to
 * every caller through appJson().
 */
package serialization

import kotlinx.serialization.json.Json

/**
 * Shared settings for decoding JSON that other parties produce (server responses, deep-link
 * parameters): keys the model doesn't know are skipped, and a null sent for a field with a default
 * gives the default.
 */
private val appJsonInstance: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    // Also accepts relaxed JSON, such as unquoted keys and string values.
    isLenient = true
}

/** The app's JSON decoder; see [appJsonInstance]. */
fun appJson(): Json = appJsonInstance
