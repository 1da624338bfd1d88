/*
 * Receives a pair of strings, stores the first as the item's source URL, and then submits the
 * share with the captured activity, section, navFrom, filter and index. The second value of the
 * pair is ignored.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class SourceUrlCallback(
    private val item: FeedItem,
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navFrom: String?,
    private val filter: UsageEvent.Filter,
    private val index: Int
) : (Pair<String, String>) -> Unit {
    override fun invoke(response: Pair<String, String>) {
        item.sourceURL = response.first
        FollowRequests.submitShare(
            activity,
            item,
            section,
            navFrom,
            filter,
            index
        )
    }
}
