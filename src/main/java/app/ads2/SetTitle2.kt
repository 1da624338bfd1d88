package app.ads2

import androidx.appcompat.app.AlertDialog

/**
 * Sets the dialog title and returns the same builder, typed as the caller's builder, so calls can
 * keep chaining on builder subclasses such as MaterialAlertDialogBuilder.
 */
fun <T : AlertDialog.Builder> T.setTitle2(title: CharSequence?): T = apply { setTitle(title) }
