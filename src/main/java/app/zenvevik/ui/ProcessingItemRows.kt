package app.zenvevik.ui

import androidx.compose.runtime.Composable

/**
 * Loading card of the composer's preview list: [itemId] is the title, [errorId] the description
 * line, and [onProcessingLoad] cancels the processing.
 */
@Composable
internal fun showProcessingItemLoading(
    itemId: String,
    errorId: String,
    onProcessingLoad: (() -> Unit)?,
) {
    ProcessingItemLoading(title = itemId, description = errorId, onRetry = onProcessingLoad)
}

/**
 * Error card of the composer's preview list; [onProcessingLoad] dismisses the failed attachment.
 */
@Composable
internal fun showProcessingItemError(
    itemId: String,
    errorId: String,
    onProcessingLoad: (() -> Unit)?,
) {
    ProcessingItemError(title = itemId, description = errorId, onRetry = onProcessingLoad)
}
