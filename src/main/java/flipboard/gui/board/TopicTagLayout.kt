/*
 * Builds a fixed horizontal row of tag views once, at construction, and reports how much width the
 * tags may share.
 */
package flipboard.gui.board

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.gui.TopicTagView

/**
 * One row of topic tags: [maxTopicsPerRow] tag views side by side, across the screen width.
 */
class TopicTagLayout(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    /** The row's tag views, in order; there is always at least one. */
    val topicTagViews: List<TopicTagView>

    init {
        orientation = HORIZONTAL
        val density = resources.displayMetrics.density
        // Uses 16 dp on each side, converted to pixels: at density 2 that is 32 px.
        val sidePadding = (16 * density).toInt()
        setPadding(sidePadding, 0, sidePadding, 0)
        val margin = (4 * density).toInt()
        // A count of zero or less still makes one tag; for example, maxTopicsPerRow 0 gives one
        // view.
        topicTagViews = List(maxOf(1, maxTopicsPerRow)) {
            TopicTagView(context).also { tag ->
                val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(margin, margin, margin, margin)
                addView(tag, params)
            }
        }
    }

    /**
     * The width the tags of one row may take together, margins included: the screen width less
     * the row's side padding.
     */
    val totalAvailableWidthForTopicTagViews: Int
        get() {
            // Before layout the width is 0, so the screen width is used instead. For example, a
            // 1080 px screen at density 3 leaves 1080 - 48 - 48 = 984 px.
            val rowWidth = if (width > 0) width else resources.displayMetrics.widthPixels
            return rowWidth - paddingLeft - paddingRight
        }

}
