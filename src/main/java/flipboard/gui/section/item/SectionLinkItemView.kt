/*
 * Shows a link to another section using that section's own image, title and description, falling
 * back to the item's values.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section

/** A link to another section: its cover image, title and description. */
class SectionLinkItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    /**
     * Image order: the linked section's image, then its tile image, then the item's image.
     */
    override fun imageFor(item: FeedItem): Image? = item.section?.image ?: item.section?.tileImage ?: item.availableImage

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        val linked = item.section
        // Without a linked section the base bind stays as it is. With one, a missing description
        // on both the section and the item hides the excerpt.
        if (linked != null) {
            setTitle(linked.title ?: item.title)
            setTextOrHide(excerptView, linked.description ?: item.description)
        }
    }
}
