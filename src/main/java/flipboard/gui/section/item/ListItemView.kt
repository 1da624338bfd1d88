/*
 * A text-only item view that replaces the excerpt with a bulleted list of its entries' titles, one
 * per line.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** A list item: its title followed by the titles of the entries it holds, one per line. */
class ListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override val showsImage: Boolean
        get() = false

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // Null entries and entries with no title are skipped, and the stripped title is preferred.
        val entries = item.items?.mapNotNull { it?.strippedTitle ?: it?.title }.orEmpty()
        if (entries.isNotEmpty()) {
            setTextOrHide(excerptView, entries.joinToString("\n") { "\u2022 $it" })
            // One line per entry, so three entries give maxLines 3. With no entries the excerpt
            // from the base bind stays as it was.
            excerptView.maxLines = entries.size
        }
    }
}
