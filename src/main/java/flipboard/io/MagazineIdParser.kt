/*
 * Reduces a magazine identifier to the part after its last slash or colon, and returns "" for
 * null.
 */
package flipboard.io

import java.net.URLDecoder

/**
 * Reads the bare magazine id out of the forms the server names a magazine by: a target ("12345"),
 * a remote id ("flipboard/magazine%2F12345") or a decoded one ("flipboard/magazine/12345").
 */
object MagazineIdParser {
    @JvmStatic
    fun parseId(magazineIdentifier: String?): String {
        if (magazineIdentifier == null) return ""
        val decoded = try {
            URLDecoder.decode(magazineIdentifier, "UTF-8")
        } catch (e: IllegalArgumentException) {
            magazineIdentifier
        }
        // "flipboard/magazine%2F12345" decodes to "flipboard/magazine/12345" and yields "12345"; a
        // trailing slash is dropped first.
        val id = decoded.trimEnd('/').substringAfterLast('/').substringAfterLast(':')
        // An identifier ending in a colon leaves nothing after it, so the whole decoded text is
        // returned.
        return id.ifEmpty { decoded }
    }
}
