/*
 * Hides the soft keyboard for a view's window through the input method service.
 */
package helpers

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Helpers for views. */
object ViewHelper {
    /** Hides the on-screen keyboard shown for [view]'s window. */
    @JvmStatic
    fun hideSoftKeyboard(view: View) {
        // The safe cast returns quietly when the service is missing or of another type.
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Flag 0 hides the keyboard however it was shown, unlike HIDE_IMPLICIT_ONLY.
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
