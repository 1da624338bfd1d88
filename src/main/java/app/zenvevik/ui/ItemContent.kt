/*
 * Adds one lazy-list item with an ExistingArticle row; a non-ItemLink attachment makes the cast
 * throw.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyListScope
import app.zenvevik.model.LinkTarget

private fun LazyListScope.ItemContent(
    attachment: LinkTarget,
    onClick: () -> Unit,
) {
    item {
        ItemRow {
            ExistingArticle(attachment as LinkTarget.ItemLink, onClick)
        }
    }
}
