/*
 * Shows an error snackbar unless the activity is already finishing.
 */
package util

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the error [message] in a snackbar at the bottom of [view] for [duration] (a Snackbar
 * length: -1 short, 0 long, -2 until dismissed). Nothing is shown once [activity] is finishing.
 */
fun showErrorMessage(view: View, activity: Activity, @StringRes message: Int, duration: Int) {
    // Skipped while finishing, since the view may be torn down along with the activity.
    if (activity.isFinishing) return
    Snackbar.make(view, message, duration).show()
}
