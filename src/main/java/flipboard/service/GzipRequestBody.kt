/*
 * Compresses the wrapped body's bytes with Deflate as they are written, and keeps the wrapped
 * body's content type.
 */
package flipboard.service

import okio.BufferedSink
import okio.Sink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater
import okhttp3.RequestBody
import okhttp3.MediaType

/**
 * Wrapper around another RequestBody that adds Deflate compression when writing
 */
class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    /**
     * -1 marks the length as unknown, because the compressed size exists only after writing;
     * OkHttp then sends the body without a fixed length.
     */
    override fun contentLength(): Long {
        return -1
    }

    override fun writeTo(sink: BufferedSink) {
        val gzipSink = DeflaterSink(sink as Sink, Deflater()).buffer()
        gzipSink.use { requestBody.writeTo(it) }
    }
}
