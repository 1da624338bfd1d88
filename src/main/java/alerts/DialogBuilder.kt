/*
 * Extends the material dialog builder so every setter the screens use returns DialogBuilder
 * itself, letting calls chain without losing the app's own methods. Screens set message, title and
 * buttons, then call display to build and show in one step.
 */
package alerts

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A material alert dialog built step by step, with the calls the app's screens use. */
class DialogBuilder(context: Context) : MaterialAlertDialogBuilder(context) {

    /** Sets the message from the string resource [messageRes]. */
    fun setMessageFromResource(messageRes: Int): DialogBuilder {
        setMessage(messageRes)
        return this
    }

    /** Sets the message from the string resource [messageRes]. */
    fun setMessageRes(messageRes: Int): DialogBuilder = setMessageFromResource(messageRes)

    /** Sets the title to [title]. */
    fun setTitleText(title: CharSequence?): DialogBuilder {
        setTitle(title)
        return this
    }

    /**
     * Overridden to narrow the return type; without it the chain would continue as a
     * MaterialAlertDialogBuilder and lose setMessageRes and display.
     */
    override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): DialogBuilder {
        super.setPositiveButton(textId, listener)
        return this
    }

    override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): DialogBuilder {
        super.setNegativeButton(textId, listener)
        return this
    }

    /** Builds the dialog and shows it. */
    fun display(): AlertDialog = show()
}
