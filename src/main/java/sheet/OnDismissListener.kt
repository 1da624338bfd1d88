/*
 * Adapts the library's OnSheetDismissedListener to a renamed callback, so implementers only write
 * onSheetDismissed.
 */
package sheet

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener

/** Told when the sheet of a [BottomSheetLayout] has been dismissed ([onSheetDismissed]). */
interface OnDismissListener : OnSheetDismissedListener {
    fun onSheetDismissed(bottomSheetLayout: BottomSheetLayout)

    /**
     * The library calls onDismissed, and this default forwards it unchanged.
     */
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) = onSheetDismissed(bottomSheetLayout)
}
