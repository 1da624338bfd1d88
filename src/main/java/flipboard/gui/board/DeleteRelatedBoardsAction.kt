/*
 * Runs after a bulk board delete. Only when the response reports success, it posts one
 * FavoriteEvent per board, using the user's section found by that board's remote id.
 */
package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FavoriteEvent
import flipboard.service.FlipboardManager
import flipboard.service.User

internal class DeleteRelatedBoardsAction(private val relatedBoards: List<TocSection>) : (FlipboardBaseResponse) -> Unit {
    override fun invoke(it: FlipboardBaseResponse) {
        if (it.success) {
            relatedBoards.forEach { relatedBoardToDelete ->
                User.eventBus.post(
                    FavoriteEvent(
                        FlipboardManager.instance.user,
                        FlipboardManager.instance.user.findSection(relatedBoardToDelete.remoteid)
                    )
                )
            }
        }
    }
}
