/*
 * Opens a feed item chosen on a section page: it logs the call first, then picks the route by the
 * type of the activity.
 */
package flipboard.gui.section

import app.ads2.Navigator
import app.feed.video.ValidItem
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import util.Logger

private val log = Logger.getOrCreate("open item")

/**
 * Opens [item] of [section] from a feed page on [activity]: [isPreselected] when the feed opened
 * it by itself (a feed that leads with one chosen item), [navFromItem] the item the user came
 * from, if any, and [navFrom] where the feed was opened from.
 */
fun openItem(
    item: ValidItem<FeedItem>,
    section: Section,
    activity: BaseActivity,
    isPreselected: Boolean,
    navFromItem: FeedItem?,
    navFrom: String
) {
    log.debug("open %s in %s from %s (item %s)", item.id, section.remoteId, navFrom, navFromItem?.id)
    // A FlipboardActivity goes through the other openItem overload, with null in two of its
    // arguments; any other activity is handed to Navigator with only the item's legacyItem and
    // navFrom.
    if (activity is FlipboardActivity) {
        openItem(item, section, null, activity, isPreselected, null, navFrom)
    } else {
        Navigator.openItem(activity, item.legacyItem, navFrom)
    }
}
