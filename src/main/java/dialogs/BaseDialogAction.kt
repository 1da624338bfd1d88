/*
 * Holds the callbacks the dialog fragments call on a button tap, a cancel or a dismiss, each given
 * the dialog itself. Every method is empty by default, so a subclass overrides only the ones its
 * dialog calls. The dialogs call several of them in a row for one tap, and their orders differ
 * from dialog to dialog.
 */
package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Listener for the app's dialog fragments. Every callback does nothing by default; subclasses
 * override the ones their dialog uses.
 */
abstract class BaseDialogAction {
    /** The dialog's single action (the confirm of a one-button dialog). */
    open fun onAction(dialog: DialogFragment) {}

    /** The action the dialog confirms, run when its positive button is tapped. */
    open fun perform(dialog: DialogFragment) {}

    open fun onPositiveButtonClicked(dialog: DialogFragment) {}

    open fun onNegativeButtonClicked(dialog: DialogFragment) {}

    open fun onPositiveClick(dialog: DialogFragment) {}

    /** The confirm button of a confirmation dialog. */
    open fun onPositive(dialog: DialogFragment) {}

    open fun onListItemClicked(dialog: DialogFragment, which: Int) {}

    open fun onDialogCancelled(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}

    open fun onNegativeClick(dialog: DialogFragment) {}

    /** The negative (cancel) button of a two-button dialog. */
    open fun onNegative(dialog: DialogFragment) {}

    /** The dialog was cancelled (back key or a tap outside). */
    open fun onCancel(dialog: DialogFragment) {}

    /** The positive button of a confirmation dialog (an unfollow, a removal...). */
    open fun onConfirm(dialog: DialogFragment) {
        // The default forwards to onConfirmUnfollow; an override that doesn't call super stops
        // that call.
        onConfirmUnfollow(dialog)
    }

    /** Called when the user confirms an unfollow (or the login it needs) with the positive button. */
    open fun onConfirmUnfollow(dialog: DialogFragment) {}

    /** The user confirmed the dialog (its positive button); the confirmed work starts here. */
    open fun onDialogReady(dialog: DialogFragment) {}
}
