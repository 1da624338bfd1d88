/*
 * Draws the uploaded image for a DrawableLink inside an existing row rather than as its own
 * lazy-list entry, so it has no ItemRow wrapper.
 */
package app.zenvevik.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.zenvevik.model.LinkTarget

private class ItemRowToggleContent(
    private val linkTarget: LinkTarget,
    private val onClick: () -> Unit,
) {
    @Composable
    fun RowScope.renderRow() {
        // Any linkTarget that is not a DrawableLink makes this cast throw ClassCastException.
        UploadedImage(linkTarget as LinkTarget.DrawableLink, onClick)
    }
}
