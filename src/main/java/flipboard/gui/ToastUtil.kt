package flipboard.gui

import android.content.Context

/** Short messages for the user, shown as toasts (see [ToastHelper]). */
object ToastUtil {
    @JvmStatic
    fun showMessage(context: Context, message: CharSequence) = ToastHelper.showMessage(context, message)

    @JvmStatic
    fun showError(context: Context, message: CharSequence) = ToastHelper.showError(context, message)
}
