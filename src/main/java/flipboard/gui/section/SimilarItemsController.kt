/*
 * Passes opened items to SimilarArticleHandler, which inserts stories through the given callback,
 * but only while the controller is active.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Inserts stories similar to the one the user opened into [section]'s feed, through
 * [insertItem], while the feed is shown (active).
 */
class SimilarItemsController(section: Section, insertItem: (FeedItem) -> Unit) {
    /**
     * The handler is built once and keeps this section and callback for the controller's whole
     * life.
     */
    private val handler = SimilarArticleHandler(section, insertItem)

    /** Whether the feed is shown; only a shown feed gets similar stories. */
    var isActive: Boolean = false
        private set

    /** The feed was shown or hidden; hiding it drops a pending insertion. */
    fun setActive(active: Boolean) {
        isActive = active
        if (!active) {
            // Hiding the feed cancels the handler, so no story is inserted into a feed that is off
            // screen.
            handler.cancel(true)
        }
    }

    /** The user opened [item] from the feed: a similar story may follow it into the feed. */
    fun onItemOpened(item: FeedItem) {
        // Items opened while the controller is inactive are dropped, not queued for later.
        if (isActive) {
            handler.tryInsertSimilarArticles(item)
        }
    }
}
