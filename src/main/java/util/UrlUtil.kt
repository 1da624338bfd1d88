/*
 * Encodes and decodes URL components in UTF-8.
 */
package util

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * URL-component encoding in UTF-8.
 */
object UrlUtil {
    /** Decodes a URL-encoded string ("board%2Fabc" gives "board/abc"); malformed input is returned as is. */
    @JvmStatic
    fun decode(s: String): String =
        try {
            URLDecoder.decode(s, "UTF-8")
        } catch (e: IllegalArgumentException) {
            // Malformed percent sequences such as "%zz" make decode throw, so the input comes back
            // unchanged.
            s
        }

    /**
     * Encodes in form style: a space becomes '+', and '/' becomes %2F.
     */
    @JvmStatic
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
