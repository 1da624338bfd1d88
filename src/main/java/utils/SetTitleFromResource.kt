/*
 * Sets a resource title and hands back the caller's own builder subtype, so chaining keeps that
 * type.
 */
package utils

import androidx.appcompat.app.AlertDialog

/** Sets the dialog's title from the string resource [titleRes]; returns the same builder. */
fun <T : AlertDialog.Builder> T.setTitleFromResource(titleRes: Int): T {
    setTitle(titleRes)
    return this
}
