package flipboard.gui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows short messages to the user as toasts. Errors stay up longer than plain messages so they
 * are not missed.
 */
class ToastHelper(private val context: Context) {

    fun showMessage(message: CharSequence) = showMessage(context, message)

    fun showError(message: CharSequence) = showError(context, message)

    /** A plain message; a null message shows nothing. */
    fun show(message: CharSequence?) {
        if (message != null) {
            showMessage(context, message)
        }
    }

    /** A message with a leading icon; a toast has no room for the icon, so only the text shows. */
    fun show(iconResId: Int, message: CharSequence) = showMessage(context, message)

    /** Confirms that something the user asked for was done. */
    fun showSuccess(message: CharSequence) = showMessage(context, message)

    /** A short toast with the given text, for the caller to show. */
    fun makeText(@StringRes messageResId: Int): Toast = Toast.makeText(context, messageResId, Toast.LENGTH_SHORT)

    companion object {
        @JvmStatic
        fun showMessage(context: Context, message: CharSequence) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showError(context: Context, message: CharSequence) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun showToast(context: Context, message: CharSequence) = showMessage(context, message)

        @JvmStatic
        fun show(context: Context, message: CharSequence) = showMessage(context, message)
    }
}
