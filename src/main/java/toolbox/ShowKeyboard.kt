/*
 * Asks the input method to show the keyboard for a view.
 */
package toolbox

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Opens the soft keyboard for [view] (which should have the focus). */
fun showKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT marks the request as not made by the user directly, so the system may decline
    // it.
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
