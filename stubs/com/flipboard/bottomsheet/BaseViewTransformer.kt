// Stand-in for the bottomsheet library's com.flipboard.bottomsheet.BaseViewTransformer (library not served by Maven Central).
package com.flipboard.bottomsheet

import android.view.View

/**
 * A [ViewTransformer] that dims the content in step with the sheet: no dim while the sheet is at
 * most peeked, up to [MAX_DIM_ALPHA] when it is fully expanded.
 */
abstract class BaseViewTransformer : ViewTransformer {
    override fun getDimAlpha(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View): Float {
        val range = maxTranslation - peekedTranslation
        if (range <= 0f) {
            return 0f
        }
        return ((translation - peekedTranslation) / range).coerceIn(0f, 1f) * MAX_DIM_ALPHA
    }

    companion object {
        const val MAX_DIM_ALPHA = 0.7f
    }
}
