/*
 * Keeps the bound item and attribution, so refreshCommentary can rebuild the line later without a
 * new bind. The line joins the attribution, when it is not empty, with one part per count above
 * zero, separated by middle dots. With no item or no activity, only the attribution shows.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.model.FeedItem

/**
 * The attribution line of an item on tablet layouts: who posted it and how much activity it has
 * ("12 likes · 3 comments · 5 flips"). The counts come from the item's fetched social activity and
 * are redrawn by [refreshCommentary] when that activity changes.
 */
class AttributionTablet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    private var item: FeedItem? = null
    private var attribution: CharSequence? = null

    /** Shows [attribution] (the author or publisher line) and the activity of [item]. */
    fun bind(item: FeedItem, attribution: CharSequence?) {
        this.item = item
        this.attribution = attribution
        refreshCommentary()
    }

    /** Redraws the line from the item's current social activity. */
    fun refreshCommentary() {
        val activity = item?.commentary
        val parts = mutableListOf<CharSequence>()
        attribution?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        if (activity != null) {
            if (activity.likeCount > 0) parts.add(countText(activity.likeCount, "like", "likes"))
            if (activity.commentCount > 0) parts.add(countText(activity.commentCount, "comment", "comments"))
            if (activity.shareCount > 0) parts.add(countText(activity.shareCount, "flip", "flips"))
        }
        // With nothing to show, the text becomes empty.
        text = parts.joinToString(" · ")
    }

    /**
     * Uses the singular only for exactly one, e.g. "1 comment" but "3 comments". These words are
     * fixed English, not resources.
     */
    private fun countText(count: Int, one: String, many: String): String = "$count ${if (count == 1) one else many}"
}
