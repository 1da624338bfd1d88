package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Refreshes the [ItemActionBar] on the main thread when the commentary of its item changes.
 */

internal class CommentaryChangeListener2(private val bar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.run {
            // The count refresh is always posted to the main thread, whichever thread reports the
            // change.
            runOnMainThreadFunction {
                ItemActionBar.refreshCounts(bar, item)
            }
        }
    }
}
