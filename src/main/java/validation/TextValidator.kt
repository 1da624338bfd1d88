/*
 * Base class of text rules. Subclasses decide validity, and isValid supplies the blank check for
 * them.
 */
package validation

/**
 * A rule for the text of an input field. errorMessage is what the field shows when the rule fails
 * (an empty message leaves the field's error text blank and only blocks the input).
 */
abstract class TextValidator(val errorMessage: String) {

    /**
     * isEmpty is true when the text has no characters other than whitespace.
     */
    abstract fun validate(text: CharSequence, isEmpty: Boolean): Boolean

    /**
     * Blank means whitespace only. For "  " validate gets isEmpty true; for " a " it gets false.
     */
    fun isValid(text: CharSequence): Boolean = validate(text, text.isBlank())
}
