package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import io.reactivex.Observable

/**
 * The server calls about one section's sources and people: its content guide, its contributors,
 * and the sources of a board.
 */
class SectionsClient(private val api: () -> FlipboardApi) {

    /** The content guide of the section [sectionId]: its groups of related sections. */
    fun getContentGuide(sectionId: String): Observable<ContentGuideResponse> = api().getContentGuide(sectionId)

    /** The contributors of the magazine [sectionId]. */
    fun getContributors(sectionId: String): Observable<ContributorsResponse> = api().getMagazineContributors(sectionId)

    /**
     * Adds the source [remoteId] to the board [boardId] (at [version]) and answers the board as
     * it is now, fetched anew.
     */
    fun getBoardsRefresh(boardId: String?, remoteId: String, version: Int): Observable<BoardsResponse> =
        api().updateBoardVersion(boardId, remoteId, version)

    /**
     * Takes the source [remoteId] off the board [boardId] (at [version]) and answers the board
     * as it is now.
     */
    fun getBoardsCached(boardId: String?, remoteId: String, version: Int): Observable<BoardsResponse> =
        api().removeBoardSection(boardId, remoteId, version)
}
