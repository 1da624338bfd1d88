/*
 * Turns off hardware layers on a bottom sheet layout and on its direct children.
 */
package utils

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Lets go of the drawing resources a bottom sheet holds while it animates: the hardware layers of
 * the sheet and of the content behind it, so they are not kept once the sheet settles.
 */
fun releaseBottomSheet(bottomSheetLayout: BottomSheetLayout) {
    bottomSheetLayout.setLayerType(View.LAYER_TYPE_NONE, null)
    // Only direct children are reset. Views deeper in the tree keep whatever layer type they have.
    for (i in 0 until bottomSheetLayout.childCount) {
        bottomSheetLayout.getChildAt(i).setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
