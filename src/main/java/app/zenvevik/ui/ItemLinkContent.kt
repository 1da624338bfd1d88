/*
 * Renders a lazy-list entry in ItemRow that shows the processing-error view, with a message that
 * names the domain of the link target.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zenvevik.model.LinkTarget
import app.resources.R

private class ItemLinkContent(
    private val linkTarget: LinkTarget,
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ItemRow {
            // linkTarget must be a DomainLink, or the cast throws ClassCastException. Its
            // urlDomain fills the placeholder in processing_error_domain_message, so the message
            // names the failing domain.
            showProcessingItemError(
                itemId = stringResource(R.string.processing_error_title),
                errorId = stringResource(R.string.processing_error_domain_message, (linkTarget as LinkTarget.DomainLink).urlDomain),
                onProcessingLoad = onClick,
            )
        }
    }
}
