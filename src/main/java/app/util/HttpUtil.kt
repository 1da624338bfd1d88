package app.util

import java.io.File
import java.net.URLConnection
import java.net.URLEncoder

object HttpUtil {
    /**
     * Escapes a URL so it can travel as one query parameter value: reserved characters are
     * percent-encoded in UTF-8, and spaces become %20 rather than '+'.
     */
    @JvmStatic
    fun escapeURL(url: String): String = URLEncoder.encode(url, "UTF-8").replace("+", "%20")

    /** Percent-encodes [value] in UTF-8 for a form or query value (spaces become '+'). */
    @JvmStatic
    fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * The MIME type of [file] guessed from its name ("image/png" for "a.png"), or null when the
     * extension is unknown.
     */
    @JvmStatic
    fun mimeType(file: File): String? {
        val extension = file.extension.lowercase()
        if (extension.isEmpty()) return null
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(file.name)
    }
}
