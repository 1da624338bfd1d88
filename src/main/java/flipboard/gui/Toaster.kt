package flipboard.gui

import android.content.Context

/** Short on-screen messages (toasts). */
object Toaster {
    /** Shows [message] briefly over the current screen. */
    @JvmStatic
    fun show(context: Context, message: CharSequence) = ToastHelper.showMessage(context, message)
}
