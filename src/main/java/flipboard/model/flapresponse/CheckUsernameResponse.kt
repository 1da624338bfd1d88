/*
 * Adds the checked name and its availability and validity flags to the shared answer fields; both
 * flags start false.
 */
package flipboard.model.flapresponse

/**
 * The answer to a username availability check. username echoes the name that was checked, so a
 * late answer can be matched against the text the user typed since.
 */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available: Boolean = false
    var valid: Boolean = false
}
