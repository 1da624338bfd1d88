/*
 * Closes the soft keyboard for the window a view belongs to.
 */
package util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard that is open for [view]'s window.
 */
fun hideKeyboard(view: View) {
    // Without the input method service nothing is done.
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
