/*
 * Binds a tablet image item like the base view, but uses the caption as the title and shows no
 * excerpt.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** An image item on the tablet layout: the image with its caption under it. */
class ImageItemViewTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // The caption comes first, then the stripped title, then the title; the excerpt that the
        // base bind filled is hidden again.
        setTitle(item.captionText ?: item.strippedTitle ?: item.title)
        excerptView.visibility = GONE
    }
}
