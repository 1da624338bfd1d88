/*
 * Handles a loaded boards response for one feed section link and fills the action sheet with rows
 * for it. It stops the sheet's loading state and finds the board whose remote id matches the link.
 * It writes that board's version and id into the shared Ref holders, then adds one row per link.
 * The Ref holders and mutable sets are shared with the caller, so whatever is written here is
 * visible to any code holding the same objects.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.jvm.internal.Ref
import resources.R.string as StringRes
import app.ads2.ActionSheet
import ui.hyphenateString

class BoardsLinkCallback(
        private val actionSheet: ActionSheet,
        private val version: Ref.IntRef,
        private val boardId: Ref.ObjectRef<String?>,
        private val links: List<FeedSectionLink>,
        private val link: FeedSectionLink,
        private val activity: FlipboardActivity,
        private val sections: MutableSet<Section>,
        private val sectionLinks: MutableSet<FeedSectionLink>,
) : (BoardsResponse) -> Unit {

    override fun invoke(boardsResponse: BoardsResponse) = onBoardsLoaded(boardsResponse)

    fun onBoardsLoaded(boardsResponse: BoardsResponse) {
        actionSheet.setLoading(false)
        // Boards with a null or empty board id, or with an empty remote id, are dropped before
        // matching, so they can never be selected.
        val boards = boardsResponse.results.filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
        // If no board matches, version and boardId keep their old values and no rows are added.
        val selectedSection = boards.firstOrNull { it.remoteid == link.remoteid }
        if (selectedSection != null) {
            version.element = selectedSection.version
            boardId.element = selectedSection.boardId

            for (l in links) {
                // Links that are topics of the board get a toggle row, the rest a followed-section row
                if (selectedSection.subsections.any { it.remoteid == l.remoteid }) {
                    // The toggle adds the link to sectionLinks when it is marked unfollowed and
                    // removes it again on undo.
                    actionSheet.addItem(FeedItemActions.inflateTopicOptionStatic(activity, actionSheet, l.title.hyphenateString(), StringRes.unfollow, StringRes.undo, onToggle = { isUnfollowed ->
                        if (isUnfollowed) {
                            sectionLinks.add(l)
                        } else {
                            sectionLinks.remove(l)
                        }
                    }))
                } else {
                    FeedItemActions.addFollowedSectionRowStatic(activity, actionSheet, sections, l)
                }
            }
        }
    }
}
