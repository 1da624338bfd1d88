package http2

import http2.b_2
import http2.c_2
import ip.e_2

/**
 * Callbacks for incoming frames on a stream.
 */
interface FrameListener {
    fun onData(streamId: Int, source: e_2, byteCount: Int, last: Boolean): Boolean

    fun onRequestHeaders(streamId: Int, requestHeaders: List<c_2>): Boolean

    fun onResponseHeaders(streamId: Int, responseHeaders: List<c_2>, last: Boolean): Boolean

    fun onRstStream(streamId: Int, errorCode: b_2)

    companion object {
        /** Accepts every stream and skips any received data. */
        @JvmField
        val NONE: FrameListener = NoOpFrameListener()

        // Returns true from every callback and ignores resets.
        private class NoOpFrameListener : FrameListener {
            override fun onData(streamId: Int, source: e_2, byteCount: Int, last: Boolean): Boolean {
                // Consume the payload so the source moves past this frame even though the data is
                // dropped.
                source.skip(byteCount.toLong())
                return true
            }

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<c_2>): Boolean {
                return true
            }

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<c_2>, last: Boolean): Boolean {
                return true
            }

            override fun onRstStream(streamId: Int, errorCode: b_2) {}
        }
    }
}
