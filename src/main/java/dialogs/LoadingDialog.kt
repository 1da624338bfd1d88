package dialogs

/**
 * A progress dialog: the message with a spinning progress bar and no buttons. Cancelling
 * (back key, tap outside) goes to the listener's onCancel.
 */
class LoadingDialog : ConfirmDialog() {
    init {
        setIndeterminate(true)
    }
}
