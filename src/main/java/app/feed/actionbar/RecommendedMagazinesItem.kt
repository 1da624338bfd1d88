/*
 * Recommended magazines card entry holding a franchise item and its section view models, both
 * public, with true passed for all three flags.
 */
package app.feed.actionbar

import app.feed.video.FranchiseItemHolder
import flipboard.model.FeedItem

class RecommendedMagazinesItem(
        val franchiseItem: FranchiseItemHolder<FeedItem>,
        val sectionItems: List<SectionItemViewModel>,
) :
        PackageItem(
                ItemType.Types.ViewType.RECOMMENDED_MAGAZINES_CARD,
                true,
                true,
                true
        )
