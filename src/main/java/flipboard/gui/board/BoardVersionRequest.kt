/*
 * Maps a board-info response to the exclusion update for this section's board and the link's
 * remote id. It passes the first result's version, or 0 when results is empty.
 */
package flipboard.gui.board

import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.service.FlipboardManager
import io.reactivex.ObservableSource

internal class BoardVersionRequest(
    private val section: Section,
    private val link: FeedSectionLink
) : (BoardsResponse) -> ObservableSource<out BoardsResponse> {
    override fun invoke(it: BoardsResponse): ObservableSource<out BoardsResponse> {
        val section1 = it.results.firstOrNull()
        val v = section1?.version ?: 0
        return FlipboardManager.instance.flapClient.client.updateBoardExclusion(
            section.boardId,
            link.remoteid,
            v
        )
    }
}
