package flipboard.gui

/**
 * One check of an input field: isValid runs the check on the field's text and errorMessage is the
 * message to show when the check fails.
 */
class Validator(private val message: String, private val check: (String) -> Boolean) {

    fun isValid(text: String): Boolean = check(text)

    fun errorMessage(): String = message
}
