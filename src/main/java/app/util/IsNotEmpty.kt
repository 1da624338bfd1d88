package app.util

/** True when the collection exists and has at least one element; null counts as empty. */
fun <T> Collection<T>?.isNotEmpty(): Boolean = this != null && !this.isEmpty()
