/*
 * Encodes a bitmap as JPEG at quality 90 straight into a file, truncating whatever the file held
 * before.
 */
package util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes [bitmap] into [file] as a JPEG image, replacing what the file held.
 */
@Throws(IOException::class)
fun writeToFile(bitmap: Bitmap, file: File) {
    FileOutputStream(file).use { out ->
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            // When compress returns false, nothing usable was written, so the failure surfaces as
            // an IOException. The use block still closes the stream.
            throw IOException("Could not encode bitmap into ${file.path}")
        }
        out.flush()
    }
}
