/*
 * Static file and stream helpers callable from Java; deleteRecursively treats a file that is
 * already missing as deleted.
 */
package toolbox

import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * File and stream helpers.
 */
object IoUtil {
    /** Deletes [file] and, for a directory, everything under it; answers whether it is gone. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = !file.exists() || file.deleteRecursively()

    /** Closes [closeable] (when there is one), ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        // Only IOException and RuntimeException are swallowed; Errors still propagate.
        try {
            // A null closeable is skipped.
            closeable?.close()
        } catch (ignored: IOException) {
        } catch (ignored: RuntimeException) {
        }
    }
}
