/*
 * Extension form of setting a dialog builder's title from a string resource.
 */
package util

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Sets the dialog title from the string [titleId]; returns the builder for chaining. */
fun <T : AlertDialog.Builder> T.setTitleFromResource(@StringRes titleId: Int): T {
    setTitle(titleId)
    return this
}
