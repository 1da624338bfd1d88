package extensions

/** Whether the string exists and starts with [prefix] (a null type has no prefix). */
fun String?.hasPrefix(prefix: String): Boolean = this != null && startsWith(prefix)
