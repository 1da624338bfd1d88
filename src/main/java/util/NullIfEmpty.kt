package util

/**
 * Null for null or empty strings; the string itself otherwise.
 */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this
