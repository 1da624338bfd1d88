/*
 * Sets up the sheet's behavior when the dialog is built.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The app's bottom sheet: a material bottom sheet that opens fully expanded on small screens and
 * is dismissed by dragging it down or tapping outside.
 */
class FlipboardBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    init {
        // With collapsing skipped, a downward drag from the expanded state hides the sheet instead
        // of stopping at the peek height.
        behavior.skipCollapsed = true
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = true
    }
}
