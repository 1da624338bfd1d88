/*
 * A DialogFragment that shows dialogContent in a ComposeView inside a ComponentDialog. It uses a
 * light theme with no title or action bar, and its window is stretched to full screen each time it
 * starts.
 */
package flipboard.gui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment

/**
 * A full-screen dialog whose content is the Compose [dialogContent]; back closes it.
 */
abstract class ComposeDialogFragment : core.GraphDialogFragment() {

    /** The dialog's content. */
    abstract val dialogContent: @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    /**
     * A ComponentDialog is a lifecycle owner and a back-press dispatcher owner, which Compose
     * content relies on for back handling inside the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        androidx.activity.ComponentDialog(requireContext(), theme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not merely
            // when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent(dialogContent)
        }

    override fun onStart() {
        super.onStart()
        // Runs on every start, once the dialog's window exists, and sets it to full width and
        // height.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
