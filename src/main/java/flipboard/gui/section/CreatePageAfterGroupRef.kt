/*
 * Passes each received item to the paginator, which creates a page after the current group.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

internal class CreatePageAfterGroupRef(private val paginator: AdPaginator) : (FeedItem) -> Unit {
    override fun invoke(it: FeedItem) {
        paginator.createPageAfterCurrentGroup(it)
    }
}
