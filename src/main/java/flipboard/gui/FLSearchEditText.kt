/*
 * Sets up FLEditText when it is built for one-line search input, with a keyboard action key that
 * sends a search action instead of a new line.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

/**
 * The text field of the search screens: one line, with the keyboard's action key labelled
 * "search".
 */
class FLSearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FLEditText(context, attrs) {
    init {
        maxLines = 1
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
