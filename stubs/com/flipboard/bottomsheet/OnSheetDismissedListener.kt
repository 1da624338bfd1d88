// Stand-in for the bottomsheet library's com.flipboard.bottomsheet.OnSheetDismissedListener (library not served by Maven Central).
package com.flipboard.bottomsheet

/** Told when the sheet of a [BottomSheetLayout] has been dismissed. */
fun interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}
