package json

import java.io.InputStream

/**
 * Reads [input] as a stream of JSON values of type [type], one after the other (see
 * [JsonUtil.fromJsonStreaming]).
 */
fun <T> fromJsonStreaming(input: InputStream, type: Class<T>): JsonStream<T> =
    JsonUtil.fromJsonStreaming(input, type)
