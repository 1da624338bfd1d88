/*
 * Iterates a UTF-8 input stream of back-to-back JSON values with Gson, one value per next call,
 * and closes the input when closed.
 */
package json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader

/**
 * The JSON values of type [T] read one by one from [input], which may hold several top-level
 * values in a row. Closing the stream closes [input].
 */
class JsonStream<T>(private val gson: Gson, input: InputStream, private val type: Class<T>) : Iterator<T>, Closeable {
    /**
     * Lenient mode lets the reader accept several top-level values in one input, which strict mode
     * rejects.
     */
    private val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8)).apply { isLenient = true }

    /**
     * peek reads ahead only far enough to see the next token; it can throw on malformed input or
     * an I/O failure.
     */
    override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Gson reads exactly one value from the shared reader, leaving it at the start of the
        // next.
        return gson.fromJson(reader, type)
    }

    override fun close() {
        reader.close()
    }
}
