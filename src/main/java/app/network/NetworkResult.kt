/*
 * A sealed type, so a `when` over it must cover both Success and Error. Error is a
 * NetworkResult<Nothing>, so it fits any expected T.
 */
package app.network

/**
 * The outcome of a call to the API server: [Success] with the decoded body, or [Error] when the
 * request failed, the server answered with an HTTP error, or the body could not be decoded.
 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val value: T) : NetworkResult<T>()

    /**
     * [code] is the HTTP status when the server answered (null when no answer came); [error]
     * tells what went wrong.
     */
    data class Error(val error: Throwable?, val code: Int? = null) : NetworkResult<Nothing>()
}
