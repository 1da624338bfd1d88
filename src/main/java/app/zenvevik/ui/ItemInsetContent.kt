/*
 * Renders a lazy-list entry in ItemRow that shows the selected website for linkTarget and passes
 * the click callback in as the cached-website handler.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.zenvevik.model.LinkTarget

internal class ItemInsetContent(
    private val linkTarget: LinkTarget,
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ItemRow {
            // linkTarget must be a PublisherArticleLink; any other subtype makes this cast throw
            // ClassCastException during composition.
            showSelectedWebsite(linkTarget as LinkTarget.PublisherArticleLink, onCachedWebsiteClick = onClick)
        }
    }
}
