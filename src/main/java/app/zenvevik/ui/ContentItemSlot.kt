/*
 * Adds one lazy-list item that shows an ArticleCarousel for the attachment inside an ItemRow.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyListScope
import app.zenvevik.model.LinkTarget

private fun LazyListScope.ContentItemSlot(
    attachment: LinkTarget,
    onClick: () -> Unit,
) {
    item {
        ItemRow {
            ArticleCarousel(attachment, onClick)
        }
    }
}
