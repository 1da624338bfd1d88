/*
 * Classifies a feed item by the item_why value in its additionalUsage map, and flags follow items
 * whose franchise source matches none of the current user's sections.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

val FeedItem.isFromSocialFollow: Boolean get() = isFromSocialFollowFlip || isFromSocialFollowLike
val FeedItem.isFromSocialFollowFlip: Boolean
    get() = additionalUsage?.get(
        "item_why"
    ) == "person_follow"
val FeedItem.isFromSocialFollowLike: Boolean
    get() = additionalUsage?.get(
        "item_why"
    ) == "person_follow_like"

// Item came from a follow, but the user has no section for its franchise source
val FeedItem.isPhantomFollow: Boolean
    get() {
        // A case-insensitive substring test, so person_follow and person_follow_like both count; a
        // missing or non-string value gives false.
        val isFollow = (additionalUsage?.get("item_why") as? String)?.contains("follow", true) == true
        val sourceId = additionalUsage?.get("franchise_source") as? String ?: return false
        return isFollow && FlipboardManager.instance.user.sections.none { Section.isSameRemoteId(it.remoteId, sourceId) }
    }
