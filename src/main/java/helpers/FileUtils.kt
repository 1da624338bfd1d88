/*
 * Deletes files or whole directory trees, treating an absent file as already deleted.
 */
package helpers

import java.io.File

/**
 * File helpers.
 */
object FileUtils {
    /**
     * Deletes [file], and everything under it when it is a directory. A null or missing file is
     * nothing to delete; answers whether nothing of it is left.
     */
    @JvmStatic
    fun delete(file: File?): Boolean {
        if (file == null || !file.exists()) {
            return true
        }
        // A false result may leave part of a tree deleted.
        return file.deleteRecursively()
    }
}
