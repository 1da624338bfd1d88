package flipboard.app.flipping

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A page container of the flipping UI. While pages flip, what is shown of a page may be a
 * snapshot; [refresh] makes the container draw its children anew, for content that changed by
 * itself (an animated image that started, an image that arrived).
 */
open class FlippingContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** How many times the content was refreshed; a page that draws a snapshot compares it. */
    var contentVersion: Int = 0
        private set

    fun refresh() {
        contentVersion++
        invalidate()
        for (i in 0 until childCount) {
            getChildAt(i).invalidate()
        }
    }
}
