/*
 * Signals a reset HTTP/2 stream as an IOException that carries its ErrorCode.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import java.io.IOException

class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
