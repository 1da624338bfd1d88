/*
 * Shows an album through PageItemView, with the image of its first child that has one and a plural
 * count of its items as the label.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section

/** An album: the first of its images with the album's title and how many items it holds. */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override fun imageFor(item: FeedItem): Image? =
        item.items?.firstNotNullOfOrNull { it?.availableImage } ?: item.availableImage

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        val count = item.items?.size ?: 0
        // An album without items gets no label rather than "0 images".
        setLabel(if (count > 0) resources.getQuantityString(res.R.plurals.image_count, count, count) else null)
    }
}
