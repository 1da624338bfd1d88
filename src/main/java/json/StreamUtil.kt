/*
 * Drains an iterator into a new ArrayList, keeping iteration order.
 */
package json

import java.io.Closeable

object StreamUtil {
    /** Reads all the values of [stream] into a list, then closes it. */
    @JvmStatic
    fun <T> toList(stream: Iterator<T>): List<T> {
        val list = ArrayList<T>()
        try {
            while (stream.hasNext()) {
                list.add(stream.next())
            }
        } finally {
            (stream as? Closeable)?.close()
        }
        return list
    }
}
