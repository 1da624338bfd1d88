/*
 * Handles the result of a pin request. On success it flips the item's pinned flag, records or
 * clears the section's pinned item to match and shows a pinned or unpinned message. On failure it
 * shows an error and changes no state.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.User as User2
import resources.R

internal class PinItemCallback(
    private val feedItem: FeedItem,
    private val section: Section,
    private val activity: FlipboardActivity
) : User2.Callback {
    override fun onSuccess() {
        feedItem.pinned = !feedItem.pinned
        if (feedItem.pinned) {
            section.pinnedItemId = feedItem.id
        } else {
            section.resetPinnedItem()
        }
        activity.toaster.showMessage(
            activity.getString(
                if (feedItem.pinned) R.string.item_pinned_message else R.string.item_unpinned_message
            )
        )
    }

    override fun onFailure() {
        activity.toaster.showError(activity.getString(R.string.pin_item_error))
    }
}
