/*
 * Hands the message and the optional undo action to CacheManager.showMessage.
 */
package util

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import app.ads2.CacheManager

/**
 * Shows the short message [messageResId] on [activity]'s screen; with [onUndo] it offers an
 * "Undo" action anchored to [view].
 */
fun showMessage(view: View, activity: Activity, @StringRes messageResId: Int, onUndo: (() -> Unit)?) {
    CacheManager.showMessage(view, activity, messageResId, onUndo)
}
