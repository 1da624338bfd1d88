/*
 * Thin wrapper over AlertDialog. The confirm button always shows and calls onConfirmClick. The
 * dismiss button exists only when dismissButtonText is given. Tapping outside calls
 * onDismissRequest alone.
 */
package dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * The app's confirmation dialog in Compose: [title] and [text] with a confirm button and, when
 * [dismissButtonText] is given, a dismiss button. Tapping outside calls [onDismissRequest];
 * the dismiss button calls [onDismissClick] and then [onDismissRequest].
 */
@Composable
fun FLAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirmClick: () -> Unit,
    dismissButtonText: String? = null,
    onDismissClick: () -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // A null dismissButtonText leaves dismissButton null, so AlertDialog shows no dismiss button.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmClick) { Text(confirmButtonText) }
        },
        dismissButton = dismissButtonText?.let { label ->
            {
                // onDismissClick runs before onDismissRequest, so the caller's action happens
                // before the dialog is dismissed.
                TextButton(onClick = {
                    onDismissClick()
                    onDismissRequest()
                }) { Text(label) }
            }
        },
        title = title,
        text = text,
    )
}
