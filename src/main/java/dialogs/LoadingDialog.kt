/*
 * Turns ConfirmDialog into a progress dialog: the progress bar is switched on at construction, and
 * the message comes from the secondary constructor or setMessage. A cancel first runs
 * ConfirmDialog's listener callbacks, then the lambda from setOnCancelListener. That lambda is a
 * plain field, so a recreated fragment doesn't have it.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes

/**
 * A progress dialog: the message with a spinning progress bar and no buttons. Cancelling
 * (back key, tap outside) goes to the listener's onCancel.
 */
class LoadingDialog() : ConfirmDialog() {
    init {
        // Runs for every construction, including the no-argument one the system uses to recreate
        // the fragment.
        setIndeterminate(true)
    }

    private var cancelListener: ((DialogInterface) -> Unit)? = null

    /** A progress dialog showing the message [messageRes]. */
    constructor(context: Context, @StringRes messageRes: Int) : this() {
        // Stored in the arguments, like ConfirmDialog's other settings.
        setMessage(messageRes)
    }

    /** [listener] runs when the user cancels the dialog (back key, tap outside). */
    fun setOnCancelListener(listener: (DialogInterface) -> Unit) {
        cancelListener = listener
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs after super.onCancel, so the listener's onCancel and onDialogCancelled come first.
        cancelListener?.invoke(dialog)
    }
}
