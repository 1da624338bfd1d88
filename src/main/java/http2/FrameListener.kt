/*
 * Declares callbacks for HTTP/2 stream frames (data, request headers, response headers and
 * RST_STREAM) and provides NONE, a shared listener that accepts everything.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

interface FrameListener {
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        /** Accepts every stream and skips any received data. */
        @JvmField
        val NONE: FrameListener = NoOpFrameListener()

        private class NoOpFrameListener : FrameListener {
            // Skips exactly byteCount bytes, so the source is left at the end of this frame's
            // payload; returning true accepts the data.
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                source.skip(byteCount.toLong())
                return true
            }

            // Returning true accepts the stream's headers, in line with the NONE contract.
            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean {
                return true
            }

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean {
                return true
            }

            override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}
        }
    }
}
