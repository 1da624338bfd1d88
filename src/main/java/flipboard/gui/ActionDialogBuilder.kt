/*
 * Builds and shows a swipe-dismissable dialog. The companion's create or createFromTitleRes makes
 * a builder, fills in the title and description, and attaches the content view to the dialog.
 * Callers then chain the action setters and finish with show. Each setter returns the same builder
 * and writes into the one dialog and content view made at construction, so calling a setter twice
 * for the same button replaces its label and click listener. A button tap dismisses the dialog
 * before running the caller's callback.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import extensions.getResourceText
import extensions.setTextOrHide

/**
 * Builds a dialog that contains a title, an optional description and up to two action buttons.
 */
class ActionDialogBuilder private constructor(
        private val activity: Activity) {
    /**
     * The constructor is private, so builders come only from the factory, which sets the content
     * view on this dialog before any caller can reach show.
     */
    private val dialog = SwipeDismissDialog(activity)
    private val contentView = ActionDialogContentView(activity)

    fun setOnDismiss(onDismiss: () -> Unit): ActionDialogBuilder {
        // Each call replaces the previous listener. The button handlers call dismiss, so this
        // listener also runs after an action tap, not only after a swipe or cancel.
        dialog.setOnDismissListener { onDismiss() }
        return this
    }

    fun setPrimaryAction(
            @StringRes actionPrimaryResId: Int,
            onPrimaryActionClick: () -> Unit = { }): ActionDialogBuilder {
        return setPrimaryActionText(activity.getString(actionPrimaryResId), onPrimaryActionClick)
    }

    fun setPrimaryActionText(
            actionPrimaryText: CharSequence,
            onPrimaryActionClick: () -> Unit): ActionDialogBuilder {
        // These setters are the only place in this class that makes a button visible, so a button
        // no setter touches keeps the content view's own visibility.
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.text = actionPrimaryText
        contentView.actionButtonPrimary.setOnClickListener {
            // The dialog is closed first, so the callback runs after dismissal has been requested,
            // for example when the callback opens a new screen.
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryAction(
            @StringRes actionSecondaryResId: Int,
            onSecondaryActionClick: () -> Unit = { }): ActionDialogBuilder {
        return setSecondaryActionText(
                activity.getString(actionSecondaryResId), onSecondaryActionClick)
    }

    fun setSecondaryActionText(
            actionSecondaryText: CharSequence,
            onSecondaryActionClick: () -> Unit = { }): ActionDialogBuilder {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.text = actionSecondaryText
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    /** Labels the second button [closeTitle]; tapping it only closes the dialog. */
    fun setCloseButtonTitle(closeTitle: CharSequence): ActionDialogBuilder =
        setSecondaryActionText(closeTitle)

    /** Same as [setPrimaryAction]: the main button, labelled [textResId], runs [onClick]. */
    fun setPositiveButton(@StringRes textResId: Int, onClick: () -> Unit = { }): ActionDialogBuilder =
        setPrimaryAction(textResId, onClick)

    /** Same as [setSecondaryAction]: the second button, labelled [textResId], runs [onClick]. */
    fun setNegativeButton(@StringRes textResId: Int, onClick: () -> Unit = { }): ActionDialogBuilder =
        setSecondaryAction(textResId, onClick)

    fun show() {
        // When the activity is finishing, show silently does nothing, so no dialog window is
        // attached to an activity that is going away.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object Factory {
        fun createFromTitleRes(
                activity: Activity,
                @StringRes titleResId: Int,
                @StringRes descriptionResId: Int = 0,
                swipeDismissable: Boolean = true,
                cancelable: Boolean = true,
                enableClickableLinks: Boolean = false): ActionDialogBuilder {
            return create(
                    activity,
                    titleText = activity.getString(titleResId),
                    descriptionText = activity.getResourceText(descriptionResId),
                    swipeDismissable = swipeDismissable,
                    cancelable = cancelable,
                    enableClickableLinks = enableClickableLinks)
        }

        fun create(
                activity: Activity,
                titleText: CharSequence?,
                descriptionText: CharSequence? = null,
                swipeDismissable: Boolean = true,
                cancelable: Boolean = true,
                enableClickableLinks: Boolean = false): ActionDialogBuilder {
            val builder = ActionDialogBuilder(activity)

            // Title and description
            builder.contentView.titleTextView.setTextOrHide(titleText)
            builder.contentView.descriptionTextView.setTextOrHide(descriptionText)
            // Only the description gets link handling. Without LinkMovementMethod, link spans in
            // the text still display but tapping them does nothing.
            if (enableClickableLinks) {
                builder.contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }

            // Other properties
            builder.dialog.setContentView(builder.contentView)
            // Swipe dismissal is set separately from setCancelable, so a dialog can be
            // swipe-closable but not cancelable, or the reverse.
            builder.dialog.setSwipeDismissable(swipeDismissable)
            // Dialog.setCancelable(false) stops the back key and outside touches from closing the
            // dialog. The buttons still close it because they call dismiss directly.
            builder.dialog.setCancelable(cancelable)

            return builder
        }
    }
}
