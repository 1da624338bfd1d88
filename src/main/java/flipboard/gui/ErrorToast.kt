/*
 * A Java-callable entry point that hands the message to ToastHelper.showError.
 */
package flipboard.gui

import android.content.Context

/** Tells the user that something went wrong, as a long toast. */
object ErrorToast {
    @JvmStatic
    fun show(context: Context, message: CharSequence) {
        ToastHelper.showError(context, message)
    }
}
