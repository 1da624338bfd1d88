/*
 * Looks up a file's mime type from its extension, with a small built-in table for when the
 * platform map has no answer.
 */
package helpers

import android.webkit.MimeTypeMap
import java.io.File

/** What files are. */
object FileHelper {
    /** The mime type of [file] from its extension ("text/plain" for .txt); null when unknown. */
    @JvmStatic
    fun getMimeType(file: File): String? {
        // The extension is the text after the last dot, so "a.TAR.GZ" gives "gz".
        val extension = file.extension.lowercase()
        // A name with no dot is not looked up.
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "txt", "text" -> "text/plain"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> null
            }
    }
}
