package util

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Sets the dialog's title to the string [titleRes] and keeps chaining on the builder. */
fun MaterialAlertDialogBuilder.withTitle(@StringRes titleRes: Int): MaterialAlertDialogBuilder = apply { setTitle(titleRes) }

/** Sets the dialog's title to [title] and keeps chaining on the builder. */
fun MaterialAlertDialogBuilder.withTitleText(title: CharSequence?): MaterialAlertDialogBuilder = apply { setTitle(title) }
