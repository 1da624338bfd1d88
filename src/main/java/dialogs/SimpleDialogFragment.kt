/*
 * Shows an AlertDialog whose title and message come from string resource ids stored in the
 * arguments. Its only button is OK, and it closes the dialog. An id of 0 or never set leaves that
 * part out.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A dialog with a title, a message and an OK button that dismisses it. The title and message
 * are string resources, kept in the arguments so the dialog survives being recreated.
 */
class SimpleDialogFragment : DialogFragment() {

    fun setTitleId(titleId: Int) {
        ensureArguments().putInt(KEY_TITLE, titleId)
    }

    fun setMessageId(messageId: Int) {
        ensureArguments().putInt(KEY_MESSAGE, messageId)
    }

    /**
     * Creates and attaches the bundle on first use, so the setters work before show.
     */
    private fun ensureArguments(): Bundle = arguments ?: Bundle().also { arguments = it }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads with an empty fallback and leaves the fragment's arguments as they are, so with no
        // setter called the dialog shows only OK.
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireContext())
        val titleId = args.getInt(KEY_TITLE, 0)
        if (titleId != 0) builder.setTitle(titleId)
        val messageId = args.getInt(KEY_MESSAGE, 0)
        if (messageId != 0) builder.setMessage(messageId)
        // The OK button dismisses through the DialogInterface it is given.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    private companion object {
        const val KEY_TITLE = "title_id"
        const val KEY_MESSAGE = "message_id"
    }
}
