/*
 * Shows a long toast on the main thread from any thread.
 */
package debug

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import flipboard.service.FlipboardManager

/**
 * Short on-screen notes for developers (dev builds show them for ad reporting and such).
 */
object DebugToast {

    @JvmStatic
    fun show(message: String) {
        val context = FlipboardManager.instance.appContext
        val toast = Runnable { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
        // Toasts are shown on the main looper. From another thread the toast is posted there and
        // appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else Handler(Looper.getMainLooper()).post(toast)
    }
}
