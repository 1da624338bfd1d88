package extensions

/** The first element of [items]; null when there are none (or no collection at all). */
fun <T> firstOrNullOf(items: Iterable<T>?): T? = items?.firstOrNull()
