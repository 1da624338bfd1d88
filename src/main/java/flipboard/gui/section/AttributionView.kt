package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows where a feed item comes from (its publisher, author...). */
interface AttributionView {
    /** Shows the attribution of [item], as seen in [section]. */
    fun bind(section: Section?, item: FeedItem)

    /** Switches to the colours for a dark (inverted) background, or back. */
    fun setInverted(inverted: Boolean)
}
