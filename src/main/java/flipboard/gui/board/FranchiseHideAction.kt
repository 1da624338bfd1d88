/*
 * Hides a franchise by fetching the board info and sending the exclusion update with the board
 * version through BoardVersionRequest. On the main thread it then hides the item for the user, or
 * shows an error toast if any step fails.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.events.DefaultObserver
import extensions.observeOnMain
import extensions.subscribeOnIo

internal class FranchiseHideAction(
    private val section: Section,
    private val link: FeedSectionLink,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : () -> Unit {
    override fun invoke() {
        FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
            .subscribeOnIo()
            .flatMap(BoardVersionRequest(section, link))
            .observeOnMain()
            .doOnNext(SaveFeedItemOnSuccess(item))
            .doOnError(ErrorToastAction(activity))
            .subscribe(DefaultObserver())
    }
}
