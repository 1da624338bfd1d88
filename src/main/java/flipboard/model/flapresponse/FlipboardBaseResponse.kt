/*
 * The open base class that the answer types extend, so each one inherits these fields.
 */
package flipboard.model.flapresponse

/**
 * The fields every Flap API answer carries: whether the request succeeded and, when it did not,
 * an error code and messages (errormessage for logs, displaymessage for the user).
 */
open class FlipboardBaseResponse {
    /**
     * False until the answer sets it, so an answer that omits it reads as a failure.
     */
    var success: Boolean = false
    var errorcode: Int = 0
    var errormessage: String? = null
    var displaymessage: String? = null
    var time: Long = 0
}
