/*
 * Describes how a flip action bar is set up: its anchor view, optional preview and backdrop views,
 * a highlight color and which of the like, flip and share buttons appear.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import resources.R

sealed class FlipActionBarConfig(
    open val anchorView: View?,
    val flipUiPreviewView: View?,
    val flipUiBackdropView: View?,
    val itemHighlightColorResId: Int,
    val showLike: Boolean,
    val showFlip: Boolean,
    val showShare: Boolean
) {
    /**
     * The only variant ties the bar to a feed item and overrides the nullable anchor with a
     * non-null one. Its highlight color defaults to a theme attribute id, and all three buttons
     * default to hidden.
     */
    class ItemFlipActionBarConfig(
        val item: FeedItem,
        override val anchorView: View,
        flipUiPreviewView: View? = null,
        flipUiBackdropView: View? = null,
        itemHighlightColorResId: Int = R.attr.itemHighlightColor,
        showLike: Boolean = false,
        showFlip: Boolean = false,
        showShare: Boolean = false
    ) :
        FlipActionBarConfig(
            anchorView = anchorView,
            flipUiPreviewView = flipUiPreviewView,
            flipUiBackdropView = flipUiBackdropView,
            itemHighlightColorResId = itemHighlightColorResId,
            showLike = showLike,
            showFlip = showFlip,
            showShare = showShare
        )
}
