/*
 * Shows a long snackbar with one action button.
 */
package util

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Snackbars with an action button. */
object SnackbarHelper {
    /**
     * Shows [messageRes] at the bottom of [view] for a long while, with an [actionRes] button that
     * runs [onAction].
     */
    @JvmStatic
    fun showActionSnackbar(view: View, activity: Activity, messageRes: Int, actionRes: Int, onAction: () -> Unit) {
        // Both strings are read through the activity, and the snackbar is attached to the view's
        // hierarchy; tapping the button runs onAction.
        Snackbar.make(view, activity.getString(messageRes), Snackbar.LENGTH_LONG)
            .setAction(activity.getString(actionRes)) { onAction() }
            .show()
    }
}
