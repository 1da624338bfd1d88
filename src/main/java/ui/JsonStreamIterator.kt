package ui

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads the values of type [T] of a JSON stream one at a time: either the elements of one
 * top-level array or a series of top-level values one after another (as feed streams send them).
 * [streaming] reads each value straight into [T] with Gson's type adapter; otherwise each value is
 * first read whole as a JSON tree and then converted, so a value that doesn't fit [T] is skipped
 * (its [next] throws NoSuchElementException) and the stream goes on with the next one.
 */
class JsonStreamIterator<T>(
    stream: InputStream,
    private val clazz: Class<T>,
    private val gson: Gson,
    private val streaming: Boolean
) : Iterator<T>, Closeable {
    private val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }
    private var inArray = false
    private var finished = false

    override fun hasNext(): Boolean {
        if (finished) return false
        return try {
            var token = reader.peek()
            if (!inArray && token == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                inArray = true
                token = reader.peek()
            }
            if (inArray && token == JsonToken.END_ARRAY) {
                reader.endArray()
                inArray = false
                token = reader.peek()
            }
            val more = token != JsonToken.END_DOCUMENT
            if (!more) close()
            more
        } catch (e: IOException) {
            close()
            false
        } catch (e: IllegalStateException) {
            close()
            false
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException("end of stream")
        if (streaming) {
            try {
                return gson.getAdapter(clazz).read(reader) ?: throw NoSuchElementException("null value")
            } catch (e: IOException) {
                // The reader's position is unknown after a failed read: the stream ends here.
                close()
                throw NoSuchElementException(e.message)
            } catch (e: JsonParseException) {
                close()
                throw NoSuchElementException(e.message)
            } catch (e: IllegalStateException) {
                close()
                throw NoSuchElementException(e.message)
            }
        }
        val element = try {
            JsonParser.parseReader(reader)
        } catch (e: JsonParseException) {
            close()
            throw NoSuchElementException(e.message)
        }
        try {
            return gson.fromJson(element, clazz) ?: throw NoSuchElementException("null value")
        } catch (e: JsonParseException) {
            throw NoSuchElementException(e.message)
        } catch (e: IllegalStateException) {
            throw NoSuchElementException(e.message)
        } catch (e: NumberFormatException) {
            throw NoSuchElementException(e.message)
        }
    }

    override fun close() {
        finished = true
        try {
            reader.close()
        } catch (ignored: IOException) {
        }
    }
}
