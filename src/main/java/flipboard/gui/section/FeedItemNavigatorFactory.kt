package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The navigation context of an item action started from the feed: the screen [activity], the
 * [section] shown, where the action came from ([navFrom]) and the usage [filter].
 */
@Suppress("FunctionName")
fun FeedItemNavigatorFactory(
    activity: FlipboardActivity,
    section: Section?,
    navFrom: String,
    isPromotedItem: Boolean = false,
    filter: UsageEvent.Filter? = null
): FeedItemNavContext = FeedItemNavContext(activity, section, navFrom, isPromotedItem, filter)
