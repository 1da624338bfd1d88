/*
 * Builds an AlertDialog from settings kept in the fragment's arguments and sends its taps and
 * cancel to one BaseDialogAction. The setters fill the bundle before show, and onCreateDialog
 * reads it back. A text beats a resource, and a zero resource leaves its part out. The listener is
 * a plain field, so after the system recreates the fragment the buttons only close the dialog. The
 * class is open; LoadingDialog builds on it.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * The app's confirm / progress dialog: an optional title and message, optional positive and
 * negative buttons, and an optional spinning progress bar. Button taps and cancelling go to the
 * listener set with [setListener] (or [setOnAction]). Texts are kept in the arguments so the dialog
 * survives being recreated; the listener does not.
 */
open class ConfirmDialog : DialogFragment() {

    /**
     * Not kept across recreation; every call on it is null-guarded, so a missing listener just
     * skips the callbacks.
     */
    private var listener: BaseDialogAction? = null

    /**
     * Makes the arguments bundle on first use, so setters work before show.
     */
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    /**
     * Pairs such as setTitle and setTitleResId write the same key; the last call wins.
     */
    fun setTitle(titleRes: Int) = args().putInt(KEY_TITLE_RES, titleRes)

    fun setTitleResId(titleRes: Int) = setTitle(titleRes)

    fun setTitleText(title: CharSequence?) = args().putCharSequence(KEY_TITLE_TEXT, title)

    fun setMessage(messageRes: Int) = args().putInt(KEY_MESSAGE_RES, messageRes)

    fun setMessageRes(messageRes: Int) = setMessage(messageRes)

    fun setMessageText(message: CharSequence?) = args().putCharSequence(KEY_MESSAGE_TEXT, message)

    fun setPositiveButton(textRes: Int) = args().putInt(KEY_POSITIVE, textRes)

    fun setNegativeButton(textRes: Int) = args().putInt(KEY_NEGATIVE, textRes)

    /** Shows a spinning progress bar under the message. */
    fun setIndeterminate(indeterminate: Boolean) = args().putBoolean(KEY_INDETERMINATE, indeterminate)

    /** Whether a tap outside or the back key closes the dialog. */
    fun setDismissible(dismissible: Boolean) {
        isCancelable = dismissible
    }

    fun setListener(listener: BaseDialogAction?) {
        this.listener = listener
    }

    fun setOnAction(listener: BaseDialogAction?) = setListener(listener)

    /** Shows the dialog in [activity] under [tag], unless the activity is already going away. */
    fun show(activity: FragmentActivity, tag: String) {
        // Shows nothing if the activity is finishing or its state is already saved, because a
        // fragment transaction committed after state saving throws.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        show(activity.supportFragmentManager, tag)
    }

    fun present(activity: FragmentActivity, tag: String) = show(activity, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = args()
        val builder = AlertDialog.Builder(requireContext())
        val titleText = args.getCharSequence(KEY_TITLE_TEXT)
        val titleRes = args.getInt(KEY_TITLE_RES, 0)
        // Text first, then a non-zero resource; with neither, the dialog has no title.
        if (titleText != null) builder.setTitle(titleText) else if (titleRes != 0) builder.setTitle(titleRes)
        val messageText = args.getCharSequence(KEY_MESSAGE_TEXT)
        val messageRes = args.getInt(KEY_MESSAGE_RES, 0)
        if (messageText != null) builder.setMessage(messageText) else if (messageRes != 0) builder.setMessage(messageRes)
        // The progress bar is the dialog's custom view, shown under the message.
        if (args.getBoolean(KEY_INDETERMINATE, false)) {
            builder.setView(ProgressBar(requireContext()).apply { isIndeterminate = true })
        }
        val positive = args.getInt(KEY_POSITIVE, 0)
        if (positive != 0) {
            // A positive tap calls onPositive, onPositiveButtonClicked, onPositiveClick and
            // onAction in that order; the AlertDialog then closes itself.
            builder.setPositiveButton(positive) { _, _ ->
                listener?.onPositive(this)
                listener?.onPositiveButtonClicked(this)
                listener?.onPositiveClick(this)
                listener?.onAction(this)
            }
        }
        val negative = args.getInt(KEY_NEGATIVE, 0)
        if (negative != 0) {
            // A negative tap gets only the two negative callbacks; onNegative is not called here.
            builder.setNegativeButton(negative) { _, _ ->
                listener?.onNegativeButtonClicked(this)
                listener?.onNegativeClick(this)
            }
        }
        return builder.create()
    }

    /**
     * onCancel runs before onDialogCancelled; onDismiss follows separately when the dialog closes.
     */
    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
        listener?.onDialogCancelled(this)
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    private companion object {
        /**
         * Key names shared with the getters in onCreateDialog.
         */
        const val KEY_TITLE_RES = "title_res"
        const val KEY_TITLE_TEXT = "title_text"
        const val KEY_MESSAGE_RES = "message_res"
        const val KEY_MESSAGE_TEXT = "message_text"
        const val KEY_POSITIVE = "positive_res"
        const val KEY_NEGATIVE = "negative_res"
        const val KEY_INDETERMINATE = "indeterminate"
    }
}
