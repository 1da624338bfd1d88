/*
 * Holds a titled group of content drawer items and its group id.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(
        val title: String,
        val groupId: String,
        val itemList: List<ContentDrawerListItem>
)
