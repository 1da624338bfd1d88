// Stand-in for the bottomsheet library's com.flipboard.bottomsheet.ViewTransformer (library not served by Maven Central).
package com.flipboard.bottomsheet

import android.view.View

/**
 * Moves the content behind a sheet as the sheet slides: [transformView] is called with the sheet's
 * current translation (its visible height), and [getDimAlpha] gives how dark the content is dimmed.
 */
interface ViewTransformer {
    fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View)

    fun getDimAlpha(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View): Float
}
