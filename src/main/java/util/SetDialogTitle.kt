/*
 * Sets a dialog builder's title from a string resource and returns the same builder typed as T.
 */
package util

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Sets the title of [builder] to the string [titleRes] and hands the builder back, so the dialog
 * can be built on in one chain.
 */
fun <T : AlertDialog.Builder> setDialogTitle(builder: T, @StringRes titleRes: Int): T {
    builder.setTitle(titleRes)
    return builder
}
