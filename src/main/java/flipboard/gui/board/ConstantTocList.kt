/*
 * Ignores the favorites result and returns the board list given at construction.
 */
package flipboard.gui.board

import flipboard.io.FavoritesAndOptOuts
import flipboard.model.TocSection

internal class ConstantTocList(private val items: List<TocSection>) : (FavoritesAndOptOuts) -> List<TocSection> {
    override fun invoke(result: FavoritesAndOptOuts): List<TocSection> {
        return items
    }
}
