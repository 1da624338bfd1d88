/*
 * Renders a lazy-list entry in ItemRow that shows the processing-error view with the generic error
 * title and message, passing its click callback through unchanged.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.R

private class ItemHeaderContent(
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ItemRow {
            // The click callback goes in as onProcessingLoad, the same slot the loading footers
            // use.
            showProcessingItemError(
                itemId = stringResource(R.string.processing_error_title),
                errorId = stringResource(R.string.processing_error_message),
                onProcessingLoad = onClick,
            )
        }
    }
}
