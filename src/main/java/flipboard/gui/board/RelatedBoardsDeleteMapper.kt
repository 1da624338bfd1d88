package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import utils.observeOnMain
import utils.subscribeOnIo
import zj.m_2
import zj.p_2

internal object RelatedBoardsDeleteMapper : (List<TocSection>) -> p_2<out FlipboardBaseResponse> {
    override fun invoke(relatedBoardsToDelete: List<TocSection>): p_2<out FlipboardBaseResponse> {
        // An empty list makes no delete request.
        return if (relatedBoardsToDelete.isNotEmpty()) {
            // Boards without a board id are dropped from the request, but
            // DeleteRelatedBoardsAction still receives them.
            FlipboardManager.instance.flapClient.client.deleteBoards(relatedBoardsToDelete.mapNotNull { it.boardId })
                .subscribeOnIo().observeOnMain().F(DeleteRelatedBoardsAction(relatedBoardsToDelete))
        } else m_2.J()
    }
}
