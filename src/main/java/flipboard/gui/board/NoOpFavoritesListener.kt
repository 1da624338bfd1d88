package flipboard.gui.board

import flipboard.service.Section

/**
 * Default for confirmDeleteBoard, so callers that don't care about favorite changes need not pass
 * a callback.
 */
internal object NoOpFavoritesListener : (List<Section>, List<Section>) -> Unit {
    override fun invoke(added: List<Section>, ignored: List<Section>) {
        // No-op - favorites callback is optional
    }
}
