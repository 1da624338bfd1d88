package http2

import http2.b_2
import java.io.IOException

/**
 * The code stays on a public field so catch blocks can branch on it.
 */
class StreamResetException(@JvmField val errorCode: b_2) : IOException("stream was reset: $errorCode")
