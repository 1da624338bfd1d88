package app.util

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Sets the dialog's title to [title]; returns the builder so calls chain. */
fun <T : AlertDialog.Builder> T.setTitleText(title: CharSequence?): T {
    setTitle(title)
    return this
}

/** Sets the dialog's title to the string [titleRes]; returns the builder so calls chain. */
fun <T : AlertDialog.Builder> T.setTitleText(@StringRes titleRes: Int): T {
    setTitle(titleRes)
    return this
}
