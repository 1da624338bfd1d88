/*
 * Turns a URL path into a readable name using string slicing alone.
 */
package app.ads2

/**
 * Turns a URL path into readable text: the last path segment without its file extension, with
 * dashes and underscores as spaces, e.g. "/2024/world-cup_final.html" gives "world cup final".
 * A path with no segment gives the path itself, trimmed of slashes.
 */
fun String.formatUrl(): String {
    // The query and fragment are dropped first so they never end up in the name.
    val trimmed = substringBefore('?').substringBefore('#').trim('/')
    val segment = trimmed.substringAfterLast('/')
    if (segment.isEmpty()) return trimmed
    // A segment such as ".hidden" has nothing before its last dot, so the whole segment is kept.
    val name = segment.substringBeforeLast('.').ifEmpty { segment }
    return name.replace('-', ' ').replace('_', ' ').trim().ifEmpty { segment }
}
