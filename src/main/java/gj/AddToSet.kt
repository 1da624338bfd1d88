package gj

/**
 * Adds [element] to this set; answers whether the set changed (false when it already held the
 * element).
 */
fun <T> MutableSet<T>.addToSet(element: T): Boolean = add(element)
