/*
 * When an item's commentary changes, hands the attribution refresh to FlipboardManager's
 * postFunction rather than refreshing inside the observer call.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class CommentaryChangeListener(private val attributionTablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postFunction {
            attributionTablet.refreshCommentary()
        }
    }
}
