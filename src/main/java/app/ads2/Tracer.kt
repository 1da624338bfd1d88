/*
 * Shows short snackbar messages anchored to a view.
 */
package app.ads2

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Short confirmation messages shown at the bottom of the screen. */
object Tracer {
    /**
     * Shows [message] in a snackbar over the screen that holds [anchorView], for [duration]
     * (Snackbar.LENGTH_SHORT, LENGTH_LONG or a time in milliseconds).
     */
    @JvmStatic
    fun showMessage(anchorView: View, message: CharSequence, duration: Int) {
        // Snackbar finds a suitable parent by walking up the view tree from anchorView.
        Snackbar.make(anchorView, message, duration).show()
    }
}
