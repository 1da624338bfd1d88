/*
 * Builds an AlertDialog from texts stored in the fragment's arguments and sends its buttons,
 * cancel and dismiss to BaseDialogAction listeners. The setters write string resources or texts
 * into the arguments bundle, and onCreateDialog reads them back when the dialog is built, so they
 * must be called before show. The listeners live in plain fields, so a fragment the system
 * recreates has none. A positive tap first calls positiveClickAction.onAction, then runs the
 * positive callbacks on positiveAction, or on action when that is null. Negative, cancel and
 * dismiss always go to action.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog fragment with a title, a message and up to two buttons, set up with the setters
 * before [show]. Texts are kept in the arguments, so a recreated dialog shows the same texts;
 * taps are passed to [action].
 */
class AlertDialogBuilder : DialogFragment() {

    /** Receives the button taps, the cancel and the dismiss of this dialog. */
    @set:JvmName("assignAction")
    var action: BaseDialogAction? = null
    /**
     * Gets only onAction, and gets it before any other positive callback.
     */
    private var positiveClickAction: BaseDialogAction? = null
    /**
     * When set, takes all the positive callbacks in place of action; action still gets the
     * negative, cancel and dismiss ones.
     */
    private var positiveAction: BaseDialogAction? = null

    /**
     * Creates and attaches the bundle on first use, so every setter writes into the arguments the
     * fragment manager keeps.
     */
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    fun setTitle(titleRes: Int) {
        args().putInt(KEY_TITLE_RES, titleRes)
    }

    fun setTitle(title: CharSequence?) {
        args().putCharSequence(KEY_TITLE, title)
    }

    fun setMessage(messageRes: Int) {
        args().putInt(KEY_MESSAGE_RES, messageRes)
    }

    fun setMessage(message: CharSequence?) {
        args().putCharSequence(KEY_MESSAGE, message)
    }

    fun setPositiveButton(textRes: Int) {
        args().putInt(KEY_POSITIVE_RES, textRes)
    }

    fun setNegativeButton(textRes: Int) {
        args().putInt(KEY_NEGATIVE_RES, textRes)
    }

    /** Sets the listener for the buttons, the cancel and the dismiss. */
    fun setDialogListener(listener: BaseDialogAction?) {
        action = listener
    }

    /** Sets the listener that is told when the positive button is tapped. */
    fun setPositiveAction(listener: BaseDialogAction?) {
        positiveAction = listener
    }

    /**
     * The ...Res, ...Text and ...Button forms write the same keys, so the last call wins.
     */
    fun setTitleRes(titleRes: Int) = setTitle(titleRes)

    fun setPositiveButtonRes(textRes: Int) = setPositiveButton(textRes)

    fun setNegativeButtonRes(textRes: Int) = setNegativeButton(textRes)

    fun setPositiveRes(textRes: Int) = setPositiveButton(textRes)

    fun setNegativeRes(textRes: Int) = setNegativeButton(textRes)

    /** Sets the listener whose [BaseDialogAction.onAction] runs when the positive button is tapped. */
    fun setOnPositiveClick(listener: BaseDialogAction?) {
        positiveClickAction = listener
    }

    fun setMessageRes(messageRes: Int) = setMessage(messageRes)

    /** Shows the dialog over [activity] under [tag] (same as [show]). */
    fun showInActivity(activity: FragmentActivity, tag: String?) = show(activity, tag)

    /** Sets the listener for the buttons, the cancel and the dismiss. */
    fun setOnAction(listener: BaseDialogAction?) {
        action = listener
    }

    /** Sets the listener for the buttons, the cancel and the dismiss. */
    fun setListener(listener: BaseDialogAction?) {
        action = listener
    }

    /** Sets the action the positive button confirms (see [BaseDialogAction.perform]). */
    fun setAction(listener: BaseDialogAction?) {
        action = listener
    }

    /** Whether a tap outside or the back key closes the dialog. */
    fun setDismissible(dismissible: Boolean) {
        isCancelable = dismissible
    }

    /** Labels the positive button with the string [textRes]. */
    fun setPositiveText(textRes: Int) = setPositiveButton(textRes)

    /** Labels the negative button with the string [textRes]. */
    fun setNegativeText(textRes: Int) = setNegativeButton(textRes)

    /** Shows the dialog over [activity] under [tag] (the same as [show]). */
    fun showWithTag(activity: FragmentActivity, tag: String?) = show(activity, tag)

    /** Shows the dialog over [activity] under [tag]. */
    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = args()
        val builder = AlertDialog.Builder(requireContext())
        // Text wins over a resource: after setTitle("Hi") and setTitle(R.string.x) the title is
        // "Hi". getInt gives 0 for a missing key, so 0 means no title.
        val title = args.getCharSequence(KEY_TITLE) ?: args.getInt(KEY_TITLE_RES).takeIf { it != 0 }?.let { getText(it) }
        if (title != null) builder.setTitle(title)
        val message = args.getCharSequence(KEY_MESSAGE) ?: args.getInt(KEY_MESSAGE_RES).takeIf { it != 0 }?.let { getText(it) }
        if (message != null) builder.setMessage(message)
        // Without a resource set, the button is left out entirely.
        args.getInt(KEY_POSITIVE_RES).takeIf { it != 0 }?.let { textRes ->
            builder.setPositiveButton(textRes) { _, _ -> onPositive() }
        }
        // A negative tap calls action's three negative callbacks in this order; the AlertDialog
        // closes itself after the click.
        args.getInt(KEY_NEGATIVE_RES).takeIf { it != 0 }?.let { textRes ->
            builder.setNegativeButton(textRes) { _, _ ->
                action?.onNegativeButtonClicked(this)
                action?.onNegativeClick(this)
                action?.onNegative(this)
            }
        }
        return builder.create()
    }

    private fun onPositive() {
        positiveClickAction?.onAction(this)
        // With neither listener set, the positive tap does nothing beyond positiveClickAction and
        // the dialog closing.
        val listener = positiveAction ?: action ?: return
        // Every positive callback runs on the same listener in this fixed order; the default
        // onConfirm also calls onConfirmUnfollow.
        listener.onPositiveButtonClicked(this)
        listener.onPositiveClick(this)
        listener.onPositive(this)
        listener.perform(this)
        listener.onConfirm(this)
        listener.onDialogReady(this)
    }

    /**
     * A cancel gives onDialogCancelled and then onCancel; the platform dismisses the dialog as
     * well, so onDismiss follows.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        action?.onDialogCancelled(this)
        action?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        action?.onDismiss(this)
    }

    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_TITLE_RES = "title_res"
        const val KEY_MESSAGE = "message"
        const val KEY_MESSAGE_RES = "message_res"
        const val KEY_POSITIVE_RES = "positive_res"
        const val KEY_NEGATIVE_RES = "negative_res"
    }
}
