package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Listener for the app's dialog fragments. Every callback does nothing by default; subclasses
 * override the ones their dialog uses.
 */
abstract class BaseDialogAction {
    /** The dialog's single action (the confirm of a one-button dialog). */
    open fun onAction(dialog: DialogFragment) {}

    open fun onPositiveButtonClicked(dialog: DialogFragment) {}

    open fun onNegativeButtonClicked(dialog: DialogFragment) {}

    open fun onPositiveClick(dialog: DialogFragment) {}

    open fun onListItemClicked(dialog: DialogFragment, which: Int) {}

    open fun onDialogCancelled(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}
}
