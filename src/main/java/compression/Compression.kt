package compression

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Stateless helpers for request bodies: form URL encoding and zlib deflate.
 */
object Compression {
    /**
     * URL-encodes [value] (UTF-8) so it can be sent as a form field value.
     */
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Compresses [bytes] with zlib deflate, the format of the "Content-Encoding: deflate" header.
     */
    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        // The buffer starts at half the input plus 16 bytes and grows as needed; 1000 input bytes
        // start it at 516.
        val out = ByteArrayOutputStream(bytes.size / 2 + 16)
        // use closes the stream, which finishes the deflate data. The bytes are complete only
        // after that.
        DeflaterOutputStream(out, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(bytes) }
        return out.toByteArray()
    }
}
