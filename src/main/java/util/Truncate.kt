/*
 * Shortens a string to a length limit, ending it with an ellipsis.
 */
package util

/**
 * The string cut to at most [maxLength] characters, the last of them an ellipsis when it had to be
 * cut: "Jonathan Appleseed".truncate(10) gives "Jonathan …". Shorter strings come back unchanged.
 */
fun String.truncate(maxLength: Int): String {
    // A limit of 0 or below throws IllegalArgumentException.
    require(maxLength > 0) { "maxLength must be positive: $maxLength" }
    if (length <= maxLength) return this
    // A limit of 1 gives just the ellipsis.
    return take(maxLength - 1) + "\u2026"
}
