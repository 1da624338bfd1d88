package flipboard.service

import ip.d_2
import ip.g0_2
import ip.g_2
import ip.u_2
import java.util.zip.Deflater
import uo.c0_2
import uo.x_2

/**
 * Wrapper around another RequestBody that adds Deflate compression when writing
 */
class GzipRequestBody(private val requestBody: c0_2) : c0_2() {
    /**
     * Content type is passed through from the wrapped body unchanged.
     */
    override fun b(): x_2? {
        return requestBody.b()
    }

    /**
     * -1 marks the length as unknown, because the compressed size is known only after writing.
     */
    override fun a(): Long {
        return -1
    }

    override fun i(sink: d_2) {
        val gzipSink = u_2.c(g_2(sink as g0_2, Deflater()))
        gzipSink.use { requestBody.i(it) }
    }
}
