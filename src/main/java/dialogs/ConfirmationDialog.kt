/*
 * Shows a Compose AlertDialog with a confirm and a dismiss button and optional title and text
 * slots. Confirm calls onConfirm and then onDismissRequest. The dismiss button and a tap outside
 * call only onDismissRequest, so the caller's state must hide the dialog there.
 */
package dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks the user to confirm an action. Confirming runs [onConfirm]; either button, like a tap
 * outside, then closes the dialog through [onDismissRequest].
 */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // onConfirm runs before onDismissRequest, so it finishes its work while the dialog is still in
    // the composition.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismissRequest()
            }) { Text(text = confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text(text = dismissText) }
        },
        title = title,
        text = text,
    )
}
