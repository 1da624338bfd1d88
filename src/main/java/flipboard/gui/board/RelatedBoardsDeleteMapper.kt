/*
 * Deletes the given boards in one request, skipping those without a board id, and on success posts
 * their FavoriteEvents through DeleteRelatedBoardsAction. An empty list completes at once with no
 * request.
 */
package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import extensions.observeOnMain
import extensions.subscribeOnIo
import io.reactivex.Observable
import io.reactivex.ObservableSource

internal object RelatedBoardsDeleteMapper : (List<TocSection>) -> ObservableSource<out FlipboardBaseResponse> {
    override fun invoke(relatedBoardsToDelete: List<TocSection>): ObservableSource<out FlipboardBaseResponse> {
        return if (relatedBoardsToDelete.isNotEmpty()) {
            FlipboardManager.instance.flapClient.client.deleteBoards(relatedBoardsToDelete.mapNotNull { it.boardId })
                .subscribeOnIo().observeOnMain().doOnNext(DeleteRelatedBoardsAction(relatedBoardsToDelete))
        } else Observable.empty()
    }
}
