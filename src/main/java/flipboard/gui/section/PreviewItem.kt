package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * Holds the fields shared by every preview kind, while each subclass adds what it previews: a feed
 * item, a section or a URL. The views and topic name may be null.
 */
sealed class PreviewItem(
    val viewForItemPreview: View?,

    val topicName: String?,

    val backdropView: View?,

    val itemHighlightColorResId: Int
) {
    /** The view that shows the previewed thing on screen (same as [viewForItemPreview]). */
    val previewView: View?
        get() = viewForItemPreview

    /** The highlight colour (or theme attribute) of the preview (same as [itemHighlightColorResId]). */
    val highlightColorResId: Int
        get() = itemHighlightColorResId

    /**
     * The highlight defaults to a theme attribute rather than a color resource. The secondary
     * constructor passes the same defaults.
     */
    class FeedItemPreview(
        val item: FeedItem,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = R.attr.section_highlight,
        /** The view a menu for the item is anchored to, when it is not the preview view. */
        val anchorView: View? = null
    ) : PreviewItem(viewForItemPreview, topicName, backdropView, itemHighlightColorResId) {
        // Overload without backdrop view and highlight color
        constructor(item: FeedItem, viewForItemPreview: View?, topicName: String?) : this(
            item, viewForItemPreview, topicName, null, R.attr.section_highlight
        )
    }

    companion object {
        /** The preview of [item], shown in [viewForItemPreview], flipped under [topicName]. */
        @JvmStatic
        fun Item(item: FeedItem, viewForItemPreview: View?, topicName: String?): PreviewItem =
            FeedItemPreview(item, viewForItemPreview, topicName)
    }

    class SectionPreview(
        val section: Section,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = R.attr.section_highlight
    ) : PreviewItem(viewForItemPreview, topicName, backdropView, itemHighlightColorResId)

    class UrlPreview(
        val url: String,
        viewForItemPreview: View? = null,
        topicName: String? = null,
        backdropView: View? = null,
        itemHighlightColorResId: Int = R.attr.section_highlight
    ) : PreviewItem(viewForItemPreview, topicName, backdropView, itemHighlightColorResId)
}
