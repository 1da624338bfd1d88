/*
 * Handles a boards response and then builds the option rows. It stops the action sheet's loading
 * state, stores the current section's board id and the first result's version in the shared Ref
 * holders, and passes everything to FeedItemActions.addOptions.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.jvm.internal.Ref
import app.ads2.ActionSheet

private class BoardsVersionCallback(
        private val actionSheet: ActionSheet,
        private val boardId: Ref.ObjectRef<String?>,
        private val currentSection: Section,
        private val version: Ref.IntRef,
        private val options: List<FeedSectionLink>,
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val sectionLinks: MutableSet<FeedSectionLink>,
        private val otherLinks: MutableSet<FeedSectionLink>,
        private val sections: MutableSet<Section>,
        private val firstFlag: Ref.BooleanRef,
        private val secondFlag: Ref.BooleanRef,
) : (BoardsResponse) -> Unit {

    override fun invoke(boardsResponse: BoardsResponse) = onVersionLoaded(boardsResponse)

    fun onVersionLoaded(boardsResponse: BoardsResponse) {
        actionSheet.setLoading(false)
        val tocSection = boardsResponse.results.firstOrNull()
        // The board id comes from the current section, not from the response.
        boardId.element = currentSection.boardId
        // With an empty result list the version becomes 0, which is not -1. In that case the
        // enabled flag below depends only on whether the current section has a board id.
        version.element = tocSection?.version ?: 0
        // Board options are only usable when a board id and a valid version are known
        FeedItemActions.addOptions(options, activity, actionSheet, item, sectionLinks, otherLinks, sections, firstFlag, secondFlag, boardId.element != null && version.element != -1)
    }
}
