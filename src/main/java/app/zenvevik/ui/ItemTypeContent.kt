/*
 * Renders a lazy-list entry in ItemRow that shows the existing status for a captioned link and
 * forwards the click callback.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.zenvevik.model.LinkTarget

internal class ItemTypeContent(
    private val linkTarget: LinkTarget,
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ItemRow {
            // linkTarget must be a CaptionedLink; any other subtype makes the cast throw during
            // composition.
            showExistingStatus(linkTarget as LinkTarget.CaptionedLink, onClick)
        }
    }
}
