/*
 * Continues board deletion after the section has been removed from favorites. It logs the delete
 * with result 1, then starts the server delete through deleteBoard, which dismisses the loading
 * dialog when done. Finally it passes the new favorites and opt-out lists to onFavoritesChanged.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardActions.deleteBoard
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import dialogs.ConfirmDialog

internal class DeleteResultHandler(
    private val section: Section,
    private val navMethod: UsageEvent.MethodEventData,
    private val navFrom: String,
    private val boardId: String?,
    private val activity: FlipboardActivity,
    private val loading: ConfirmDialog,
    private val onFavoritesChanged: (List<Section>, List<Section>) -> Unit
) : (FavoritesAndOptOuts) -> Unit {
    override fun invoke(result: FavoritesAndOptOuts) {
        val favorites = result.favorites
        val optOuts = result.optOuts
        logBoardEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
        deleteBoard(boardId, activity, section, loading)
        onFavoritesChanged(favorites, optOuts)
    }
}
