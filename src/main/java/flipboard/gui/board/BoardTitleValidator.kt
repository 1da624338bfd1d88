/*
 * Accepts a title only if it is non-empty and shorter than 140 characters.
 */
package flipboard.gui.board

import validation.TextValidator

internal class BoardTitleValidator : TextValidator("") {
    override fun validate(text: CharSequence, isEmpty: Boolean): Boolean {
        return !isEmpty && text.length < 140
    }
}
