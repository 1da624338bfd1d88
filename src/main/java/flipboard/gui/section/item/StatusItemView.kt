/*
 * Binds a status item into the page item layout, putting its text in the title and its author in
 * the attribution line.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** A status (a short social post): its text with the author, and its image when it has one. */
class StatusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override val excerptLines: Int
        get() = 0

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // The first non-null of status text, plain text, text and stripped title wins; an empty
        // but non-null string still ends the chain.
        setTitle(item.statusText ?: item.plainText ?: item.text ?: item.strippedTitle)
        setTextOrHide(attributionView, item.authorDisplayName ?: item.authorUsername)
    }
}
