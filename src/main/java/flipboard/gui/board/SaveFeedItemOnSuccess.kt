/*
 * Hides the feed item for the current user on each response it receives, ignoring the response's
 * contents.
 */
package flipboard.gui.board

import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class SaveFeedItemOnSuccess(
    private val item: FeedItem
) : (BoardsResponse) -> Unit {
    override fun invoke(p1: BoardsResponse) {
        FlipboardManager.instance.user.hideItem(item)
    }
}
