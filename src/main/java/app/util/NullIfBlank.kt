package app.util

/**
 * Null for null, empty or whitespace-only strings; the string itself otherwise.
 */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this
