/*
 * Hosts Compose content in a DialogFragment that fills the screen. onCreate picks a light theme
 * with no title bar, and onCreateDialog builds a ComponentDialog whose back handling goes through
 * confirmDiscard. onCreateView puts the composable from getContent() into a ComposeView, and
 * onStart stretches the window. The order matters: the style set in onCreate is the theme that
 * onCreateDialog reads, and the window can only be sized once the dialog has started.
 */
package app.gallenex

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment

/**
 * A full-screen dialog whose content is drawn by Compose. Back (and the dialog's close action)
 * first asks [confirmDiscard]: the dialog is dismissed only when that answers false, meaning
 * there is nothing unsaved; otherwise the subclass shows its own confirmation.
 */
abstract class BaseComposeDialog : core.GraphDialogFragment() {

    /** The screen's content. */
    abstract fun getContent(): @Composable () -> Unit

    /** Returns true when a discard confirmation was shown instead of closing. */
    open fun confirmDiscard(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateDialog, which reads `theme`; a style set later would not reach
        // the dialog that is already built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ComponentDialog(requireContext(), theme)
        // The dialog is the lifecycle owner, so the callback goes away with it. Because the
        // callback is enabled from the start, it takes every back press, and back reaches dismiss
        // only through confirmDiscard.
        dialog.onBackPressedDispatcher.addCallback(dialog, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!confirmDiscard()) dismiss()
            }
        })
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment view's lifecycle, so it is disposed when that
            // view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent(getContent())
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs once the dialog has started and its window exists. Both MATCH_PARENT, so the dialog
        // covers the screen instead of wrapping its content; with no dialog or window, nothing
        // happens.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
