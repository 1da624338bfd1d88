package dialogs

/**
 * A progress dialog is a [ConfirmDialog] with its progress bar on (setIndeterminate(true)), so a
 * dialog shown as a [ConfirmDialog] can be found again under this type.
 */
typealias ProgressDialog = ConfirmDialog
