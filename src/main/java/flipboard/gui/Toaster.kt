package flipboard.gui

import android.content.Context

/** Short on-screen messages (toasts). */
object Toaster {
    /** Shows [message] briefly over the current screen. */
    @JvmStatic
    fun show(context: Context, message: CharSequence) = ToastHelper.showMessage(context, message)

    /** Shows the error [message] briefly over the current screen. */
    @JvmStatic
    fun error(context: Context, message: CharSequence) = ToastHelper.showError(context, message)
}
