/*
 * Recommended topics card entry holding a franchise item and its section view models, the latter
 * private, with true passed for all three flags.
 */
package app.feed.actionbar

import app.feed.video.FranchiseItemHolder
import flipboard.model.FeedItem

class RecommendedTopicsItem(
        val franchiseItem: FranchiseItemHolder<FeedItem>,
        private val sectionItems: List<SectionItemViewModel>,
) :
        PackageItem(
                ItemType.Types.ViewType.RECOMMENDED_TOPICS_CARD,
                true,
                true,
                true
        )
