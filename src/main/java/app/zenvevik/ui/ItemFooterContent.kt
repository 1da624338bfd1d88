/*
 * Renders a lazy-list entry in ItemRow that shows the processing-loading view with the standard
 * title and message strings, passing its click callback through unchanged.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.R

private class ItemFooterContent(
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ItemRow {
            // Both strings are resolved during composition, so they follow the current locale.
            showProcessingItemLoading(
                itemId = stringResource(R.string.processing_loading_title),
                errorId = stringResource(R.string.processing_loading_message),
                onProcessingLoad = onClick,
            )
        }
    }
}
