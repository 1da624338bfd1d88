/*
 * Builds a Material alert whose single OK button only dismisses it.
 */
package flipboard.service

import android.app.Activity
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity

/** Plain alert dialogs shown on top of a screen. */
object DialogHelper {
    /**
     * Shows an alert with [title], [message] and an OK button on [activity]; [cancelable] tells
     * whether the back key or a tap outside may close it too. Nothing is shown on a finishing
     * screen.
     */
    @JvmStatic
    fun showAlert(activity: Activity, title: String?, message: String?, cancelable: Boolean) {
        // A finishing activity gets no dialog, and the caller gets no sign that nothing was shown.
        if (activity.isFinishing) {
            return
        }
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ok_button, null)
        // A FlipboardActivity is handed the builder to show through its own showDialog; any other
        // activity shows it directly.
        if (activity is FlipboardActivity) {
            activity.showDialog(builder)
        } else {
            builder.show()
        }
    }
}
