package json

/** Takes values out of JSON streams. */
object JsonMapper {
    /**
     * The first value of [stream], which is closed afterwards (the rest is not read). Throws
     * NoSuchElementException when the stream holds no value.
     */
    @JvmStatic
    fun <T> read(stream: JsonStream<T>): T =
        stream.use { it.next() }
}
