package flipboard.activities

import flipboard.model.FeedItem

/**
 * A screen that shows one section's feed: it tells which items it shows ([feedItems]) and can
 * turn its toolbar on or off ([toolbarEnabled]).
 */
abstract class SectionBaseActivity : FlipboardActivity() {

    /** The items of the feed shown; null before the feed is loaded. */
    abstract val feedItems: List<FeedItem>?

    /** Whether the screen shows its toolbar (the action bar). */
    var toolbarEnabled: Boolean
        get() = isActionBarEnabled
        set(value) {
            isActionBarEnabled = value
        }
}
