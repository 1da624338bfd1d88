/*
 * Adds two flags to the shared answer fields; both stay false until the answer sets them.
 */
package flipboard.model.flapresponse

/**
 * The answer to an email check: whether the address is well formed and not yet taken.
 */
class CheckEmailResponse : FlipboardBaseResponse() {
    var valid: Boolean = false
    var available: Boolean = false
}
