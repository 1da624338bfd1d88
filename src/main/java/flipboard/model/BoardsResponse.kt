package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The user's boards, as returned by the boards and board-editing endpoints.
 */
class BoardsResponse : FlipboardBaseResponse() {
    /** The boards, each as a section of the table of contents. */
    var results: List<TocSection> = emptyList()
}
