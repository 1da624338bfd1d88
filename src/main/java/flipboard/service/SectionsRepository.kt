package flipboard.service

import flipboard.model.BoardsResponse
import io.reactivex.Observable

/** Access to sections' boards and the section calls of the server ([client]). */
class SectionsRepository(private val apiService: () -> FlipboardApiService) {

    /** The server calls about a section's sources and people. */
    val client: SectionsClient = SectionsClient { apiService().client }

    /** The board of [section], fetched from the server; the section's root topic and sources are updated from it. */
    fun getBoards(section: Section): Observable<BoardsResponse> = apiService().fetchBoardsForSection(section)
}
